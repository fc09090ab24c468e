/*
 * Tracks how many seconds of dungeon time each player spends per local day, along with personal
 * and global bonus seconds, and stores all of it in one file through AtomicJson. Settings fixes
 * the time zone, the weekday or weekend limit and the HUD texts; remaining combines limit plus
 * bonus minus usage. Each player keeps one Usage row for a single day, and a row for another day
 * reads as zero. Every write builds new values first and updates the fields only after
 * AtomicJson.write returns, so a failed write leaves memory unchanged. pulse measures elapsed time
 * between calls, and announceDue with markAnnouncement allows one reset message per day.
 */
package com.prilefen.zianmanager.core;

import java.io.IOException;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class DailyDungeonTime {
    /**
     * Caps stored usage at 72 hours so that summed usage always stays inside the range the Usage
     * constructor accepts.
     */
    private static final long MAX_DAILY_BALANCE = 72L * 3600L;

    public record Pulse(Instant at, long seconds) {
    }

    // Counts whole seconds since the previous pulse, restarting at midnight when the day has changed.
    public static Pulse pulse(Instant previous, Instant now, LocalDate day, ZoneId zone) {
        // A first pulse with no earlier instant is charged as one second.
        if (previous == null) {
            return new Pulse(now, 1L);
        }
        // When previous falls on a different local day, counting restarts at midnight of day, so
        // time before midnight is not charged to the new day. Example: previous 23:59:50 and now
        // 00:00:20 the next day gives 20 seconds, not 30.
        Instant base = previous.atZone(zone).toLocalDate().equals(day)
                ? previous
                : day.atStartOfDay(zone).toInstant();
        // Negative spans, such as a clock set back, are clamped to zero.
        long seconds = Math.max(0L, Duration.between(base, now).getSeconds());
        // The returned instant moves forward by whole seconds only, so the fraction carries over
        // to the next pulse. Example: base at 10.0 s and now at 12.7 s gives 2 seconds and a new
        // base of 12.0 s.
        return new Pulse(base.plusSeconds(seconds), seconds);
    }

    public record Tier(String name, String permission, int weekday, int weekend) {
        public Tier {
            // A null permission fails with NullPointerException from matches.
            if (name == null || name.isBlank() || name.length() > 64
                    || !permission.matches("[a-z0-9_.-]{1,128}")
                    || weekday < 1 || weekday > 1440 || weekend < 1 || weekend > 1440) {
                throw new IllegalArgumentException("Rango: nombre, permiso y minutos entre 1 y 1440");
            }
        }

        /**
         * Converts minutes to seconds, using weekend on Saturday and Sunday; for example, weekend
         * 90 gives 5400.
         */
        public long limit(LocalDate day) {
            return 60L * (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY
                    ? weekend
                    : weekday);
        }
    }

    public record Settings(boolean enabled, List<String> worlds, String timezone,
                           int defaultWeekday, int defaultWeekend, int vipWeekday, int vipWeekend,
                           String vipPermission, String bypassPermission, String exitCommand,
                           List<Tier> tiers, String resetMessage, String exhaustedMessage,
                           Integer hudX, Integer hudY, Boolean hudEnabled, String warningMessage,
                           String hudTitle, Map<String, String> worldTitles) {
        /**
         * Each shorter constructor fills its missing trailing fields and chains down to the
         * canonical one, where null values become defaults.
         */
        public Settings(boolean enabled, List<String> worlds, String timezone,
                        int defaultWeekday, int defaultWeekend, int vipWeekday, int vipWeekend,
                        String vipPermission, String bypassPermission, String exitCommand,
                        List<Tier> tiers, String resetMessage, String exhaustedMessage,
                        Integer hudX, Integer hudY, Boolean hudEnabled, String warningMessage) {
            this(enabled, worlds, timezone, defaultWeekday, defaultWeekend, vipWeekday, vipWeekend,
                    vipPermission, bypassPermission, exitCommand, tiers, resetMessage,
                    exhaustedMessage, hudX, hudY, hudEnabled, warningMessage, null, null);
        }

        public Settings(boolean enabled, List<String> worlds, String timezone,
                        int defaultWeekday, int defaultWeekend, int vipWeekday, int vipWeekend,
                        String vipPermission, String bypassPermission, String exitCommand,
                        List<Tier> tiers, String resetMessage, String exhaustedMessage,
                        Integer hudX, Integer hudY, Boolean hudEnabled) {
            this(enabled, worlds, timezone, defaultWeekday, defaultWeekend, vipWeekday, vipWeekend,
                    vipPermission, bypassPermission, exitCommand, tiers, resetMessage,
                    exhaustedMessage, hudX, hudY, hudEnabled, null);
        }

        public Settings(boolean enabled, List<String> worlds, String timezone,
                        int defaultWeekday, int defaultWeekend, int vipWeekday, int vipWeekend,
                        String vipPermission, String bypassPermission, String exitCommand,
                        List<Tier> tiers, String resetMessage, String exhaustedMessage) {
            // HUD position 2, 12 and enabled match the defaults the compact constructor uses for
            // nulls.
            this(enabled, worlds, timezone, defaultWeekday, defaultWeekend, vipWeekday, vipWeekend,
                    vipPermission, bypassPermission, exitCommand, tiers, resetMessage, exhaustedMessage,
                    2, 12, true);
        }

        public Settings(boolean enabled, List<String> worlds, String timezone,
                        int defaultWeekday, int defaultWeekend, int vipWeekday, int vipWeekend,
                        String vipPermission, String bypassPermission, String exitCommand,
                        List<Tier> tiers) {
            this(enabled, worlds, timezone, defaultWeekday, defaultWeekend, vipWeekday, vipWeekend,
                    vipPermission, bypassPermission, exitCommand, tiers,
                    "¡El tiempo diario de las dungeons se ha regenerado!",
                    "Se te acabó el tiempo por el día de hoy. Tu tiempo se renovará a las 00:00 UTC -5.");
        }

        public Settings(boolean enabled, List<String> worlds, String timezone,
                        int defaultWeekday, int defaultWeekend, int vipWeekday, int vipWeekend,
                        String vipPermission, String bypassPermission, String exitCommand) {
            this(enabled, worlds, timezone, defaultWeekday, defaultWeekend, vipWeekday, vipWeekend,
                    vipPermission, bypassPermission, exitCommand, java.util.List.of());
        }

        /**
         * Replaces nulls with defaults, copies collections into immutable ones and checks every
         * field, throwing on the first failure. worlds, timezone, vipPermission, bypassPermission
         * and exitCommand have no null default.
         */
        public Settings {
            hudTitle = hudTitle == null ? "TIEMPO DE DUNGEON" : hudTitle;
            validateTitle(hudTitle);
            // Map.copyOf rejects null keys or values, and copying keeps later changes to the
            // caller's map from reaching the record.
            worldTitles = Map.copyOf(worldTitles == null ? Map.of() : worldTitles);
            if (worldTitles.size() > 64) throw new IllegalArgumentException("Hasta 64 títulos de mundo");
            for (var e : worldTitles.entrySet()) {
                if (e.getKey().isBlank() || e.getKey().length() > 128 || e.getKey().chars().anyMatch(Character::isISOControl)) {
                    throw new IllegalArgumentException("Mundo de título inválido");
                }
                validateTitle(e.getValue());
            }
            warningMessage = warningMessage == null ? "[Dungeon] Te quedan {time} de tiempo para hoy." : warningMessage;
            if (warningMessage.isBlank() || warningMessage.length() > 512 || !warningMessage.contains("{time}")) {
                throw new IllegalArgumentException("Aviso de tiempo: 1–512 caracteres e incluye {time}");
            }
            hudX = hudX == null ? 2 : hudX;
            hudY = hudY == null ? 12 : hudY;
            hudEnabled = hudEnabled == null ? true : hudEnabled;
            if (hudX < 0 || hudX > 100 || hudY < 0 || hudY > 100) {
                throw new IllegalArgumentException("Posición del temporizador: 0–100%");
            }
            resetMessage = resetMessage == null ? "¡El tiempo diario de las dungeons se ha regenerado!" : resetMessage;
            exhaustedMessage = exhaustedMessage == null
                    ? "Se te acabó el tiempo por el día de hoy. Tu tiempo se renovará a las 00:00 UTC -5." : exhaustedMessage;
            if (resetMessage.isBlank() || exhaustedMessage.isBlank() || resetMessage.length() > 512 || exhaustedMessage.length() > 512) {
                throw new IllegalArgumentException("Mensajes: 1–512 caracteres");
            }
            tiers = List.copyOf(tiers == null ? List.of() : tiers);
            // Duplicate permissions are caught by comparing the distinct count with the size; for
            // example, two tiers sharing one permission give 1 against 2.
            if (tiers.size() > 16 || tiers.stream().map(Tier::permission).distinct().count() != tiers.size()) {
                throw new IllegalArgumentException("Hasta 16 rangos con permisos distintos");
            }
            worlds = List.copyOf(worlds);
            // This call only validates the zone: an unknown ID throws DateTimeException rather
            // than IllegalArgumentException.
            ZoneId.of(timezone);
            // A disabled configuration may list no worlds, but an enabled one needs at least one.
            if (worlds.size() > 64 || worlds.stream().anyMatch(w -> w.isBlank() || w.length() > 128) || (enabled && worlds.isEmpty())) {
                throw new IllegalArgumentException("Selecciona al menos un mundo de dungeon");
            }
            for (Integer value : java.util.List.of(defaultWeekday, defaultWeekend, vipWeekday, vipWeekend)) {
                if (value < 1 || value > 1440) throw new IllegalArgumentException("Límite: 1–1440 minutos");
            }
            // exitCommand must be the keyword bed, the keyword worldspawn, or a command containing
            // {player}, and it may not contain control characters.
            if (!vipPermission.matches("[a-z0-9_.-]{1,128}") || !bypassPermission.matches("[a-z0-9_.-]{1,128}")
                    || exitCommand.isBlank() || exitCommand.length() > 2048
                    || exitCommand.chars().anyMatch(Character::isISOControl)
                    || !(exitCommand.equals("bed") || exitCommand.equals("worldspawn")
                    || exitCommand.contains("{player}"))) {
                throw new IllegalArgumentException("Permisos o comando de salida inválidos; usa {player}");
            }
        }

        public static void validateTitle(String title) {
            if (title == null || title.isBlank() || title.length() > 64 || title.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Título: 1–64 caracteres, sin saltos de línea");
            }
        }

        public String title(String world, String dimension) {
            // Lookup goes first by world name, then by dimension, then falls back to hudTitle.
            return worldTitles.getOrDefault(world, worldTitles.getOrDefault(dimension, hudTitle));
        }

        public static Settings defaults() {
            // Disabled and with no worlds, which the enabled-needs-a-world rule allows.
            return new Settings(false, List.of(), "America/Guayaquil", 30, 90, 120, 180,
                    "zianmanager.dungeon.vip", "zianmanager.dungeon.bypass", "bed");
        }

        /**
         * Parses the zone on every call; the compact constructor has already confirmed that it
         * parses.
         */
        public LocalDate day(Instant instant) {
            return instant.atZone(ZoneId.of(timezone)).toLocalDate();
        }

        public long limit(Instant instant, boolean vip) {
            DayOfWeek day = day(instant).getDayOfWeek();
            boolean weekend = day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY;
            // Example: a VIP on a Saturday with vipWeekend 180 gets 10800 seconds.
            return 60L * (vip ? (weekend ? vipWeekend : vipWeekday) : (weekend ? defaultWeekend : defaultWeekday));
        }
    }

    /**
     * One player's record for a single ISO day: seconds spent and personal bonus seconds.
     */
    public record Usage(String day, long seconds, long bonusSeconds) {
        public Usage(String day, long seconds) {
            this(day, seconds, 0);
        }

        public Usage {
            if (bonusSeconds < 0 || bonusSeconds > 24L * 3600L) {
                throw new IllegalArgumentException("Bono máximo diario: 24 horas");
            }
            // Parsed only so that a day which is not an ISO date is rejected.
            LocalDate.parse(day);
            if (seconds < 0 || seconds > MAX_DAILY_BALANCE) throw new IllegalArgumentException("Uso diario inválido");
        }
    }

    public record GlobalBonus(String day, long seconds) {
        public GlobalBonus {
            LocalDate.parse(day);
            if (seconds < 0 || seconds > 24L * 3600L) throw new IllegalArgumentException("Bono global máximo: 24 horas");
        }
    }

    /**
     * The persisted file shape; schema must be 1, and users is capped at 100000 entries.
     */
    private record Data(int schema, Map<UUID, Usage> users, GlobalBonus global, String announcedDay) {
        Data {
            // An empty announcedDay means no reset announcement has been recorded yet.
            announcedDay = announcedDay == null ? "" : announcedDay;
            if (!announcedDay.isEmpty()) LocalDate.parse(announcedDay);
            // A missing global bonus becomes zero seconds, so it adds nothing on any day.
            global = global == null ? new GlobalBonus("1970-01-01", 0) : global;
            if (schema != 1 || users.size() > 100_000) throw new IllegalArgumentException("Registro de tiempo inválido");
            users = Map.copyOf(users);
        }
    }

    private final Path file;
    private Map<UUID, Usage> users;
    private GlobalBonus global;
    private String announcedDay;

    public DailyDungeonTime(Path file) throws IOException {
        this.file = file;
        // The fallback passed to AtomicJson.read is schema 1 with no users, no global bonus and no
        // announced day.
        Data data = AtomicJson.read(file, Data.class, new Data(1, Map.of(), null, ""));
        users = data.users();
        global = data.global();
        announcedDay = data.announcedDay();
    }

    public long used(UUID player, LocalDate day) {
        Usage usage = users.get(player);
        // A row from another day counts as zero, so usage resets when the local day changes, with
        // no cleanup pass.
        return usage != null && usage.day().equals(day.toString()) ? usage.seconds() : 0;
    }

    /**
     * Adds each player's seconds to their usage for day and writes the whole batch in one file
     * write.
     */
    public void charge(Map<UUID, Long> seconds, LocalDate day) throws IOException {
        if (seconds.isEmpty()) return;
        HashMap<UUID, Usage> next = new HashMap<>(users);
        for (Map.Entry<UUID, Long> entry : seconds.entrySet()) {
            long amount = entry.getValue();
            // Zero amounts are skipped, so they do not rewrite a row from an older day.
            if (amount == 0) continue;
            // Throwing here leaves both the file and users untouched, because next is still only
            // local.
            if (amount < 0) throw new IllegalArgumentException("Tiempo negativo");
            long spent = used(entry.getKey(), day);
            // Spent time is capped at MAX_DAILY_BALANCE: with 259000 spent and 2000 to add, only
            // 200 is added, giving 259200. A bonus from an older row falls to zero because
            // personalBonus checks the day.
            next.put(entry.getKey(), new Usage(day.toString(),
                    spent + Math.min(amount, MAX_DAILY_BALANCE - spent),
                    personalBonus(entry.getKey(), day)));
        }
        // Skips the write when nothing changed; users is still replaced with an immutable copy
        // afterwards.
        if (!next.equals(users)) {
            AtomicJson.write(file, new Data(1, next, global, announcedDay));
        }
        users = Map.copyOf(next);
    }

    public long personalBonus(UUID player, LocalDate day) {
        Usage row = users.get(player);
        return row != null && row.day().equals(day.toString()) ? row.bonusSeconds() : 0;
    }

    /**
     * Charges at most remaining and returns the amount actually charged. Example: 600 seconds with
     * remaining 120 charges 120, and remaining 0 charges nothing.
     */
    public long deduct(UUID player, LocalDate day, long seconds, long remaining) throws IOException {
        Objects.requireNonNull(player);
        if (seconds < 1 || seconds > 24L * 3600L || remaining < 0) {
            throw new IllegalArgumentException("Descuento: 1 segundo a 24 horas");
        }
        long amount = Math.min(seconds, remaining);
        if (amount > 0) charge(Map.of(player, amount), day);
        return amount;
    }

    public long bonus(UUID player, LocalDate day) {
        // The global bonus counts only when it was granted for this same day.
        return personalBonus(player, day) + (global.day().equals(day.toString()) ? global.seconds() : 0);
    }

    public void grant(UUID player, LocalDate day, long seconds) throws IOException {
        if (seconds < 1 || seconds > 24L * 3600L) {
            throw new IllegalArgumentException("Bono: 1 segundo a 24 horas");
        }
        HashMap<UUID, Usage> next = new HashMap<>(users);
        // If the summed bonus exceeds 24 hours, the Usage or GlobalBonus constructor throws before
        // anything is written.
        GlobalBonus newGlobal = global;
        if (player == null) {
            // A null player means everyone. A global bonus from an earlier day is replaced rather
            // than added to: granting 600 today over 300 from yesterday gives 600.
            newGlobal = new GlobalBonus(day.toString(),
                    (global.day().equals(day.toString()) ? global.seconds() : 0) + seconds);
        } else {
            // The player's usage for the day is kept, and only the bonus grows.
            next.put(player, new Usage(day.toString(), used(player, day), personalBonus(player, day) + seconds));
        }
        AtomicJson.write(file, new Data(1, next, newGlobal, announcedDay));
        users = Map.copyOf(next);
        global = newGlobal;
    }

    public boolean announceDue(Instant now, Settings settings) {
        ZonedDateTime local = now.atZone(ZoneId.of(settings.timezone()));
        // Due from 00:01 through 00:59 local time. Once markAnnouncement has recorded the date,
        // this returns false until the next local day.
        return local.getHour() == 0 && local.getMinute() >= 1
                && !announcedDay.equals(local.toLocalDate().toString());
    }

    public void markAnnouncement(LocalDate day) throws IOException {
        // The file is written before the field changes, so if the write fails, announceDue keeps
        // returning true.
        AtomicJson.write(file, new Data(1, users, global, day.toString()));
        announcedDay = day.toString();
    }

    public long remaining(UUID player, Instant now, Settings settings, boolean vip) {
        // Clamped at zero. Example: a limit of 1800 plus a bonus of 600 minus 2700 used gives 0,
        // not -300.
        return Math.max(0L, settings.limit(now, vip) + bonus(player, settings.day(now))
                - used(player, settings.day(now)));
    }
}
