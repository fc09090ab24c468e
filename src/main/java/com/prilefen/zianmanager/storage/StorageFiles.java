/*
 * Funnels the mod's file operations through one class. It also owns a per-world SQLite index that
 * is used only when a storage.properties file names the sqlite-v1 manager. Plain calls delegate to
 * java.nio.file, and writeAtomic adds a forced temporary file plus an atomic move. The world for a
 * path is found by walking its parent directories. Index connections are opened lazily, cached per
 * world in a static map, and released by closeAll. Activity rows feed knownInactive, and
 * retireRewards stores receipts and the rewritten ledger together so that reward journals can read
 * them back through retiredRewards.
 */
package com.prilefen.zianmanager.storage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The one door to the disk: plain file calls, and the world's sqlite-v1 index
 * (zian-storage/index.sqlite) once zian-storage/storage.properties says manager=sqlite-v1.
 */
public final class StorageFiles {
    private StorageFiles() {}

    /**
     * Keeps the fields a retired claim needs for cooldowns and cycle numbering, without its parts.
     * The battle field may be null.
     */
    public record RewardReceipt(UUID id, UUID player, String trainer, long cycle, long created,
                                int cooldownMinutes, UUID battle) {
        public RewardReceipt {
            if (id == null || player == null || trainer == null) throw new IllegalArgumentException("Recibo inválido");
        }
    }

    /**
     * Not following links makes a dangling symbolic link count as present.
     */
    public static boolean exists(Path path) { return Files.exists(path, LinkOption.NOFOLLOW_LINKS); }
    public static boolean isDirectory(Path path) { return Files.isDirectory(path); }
    public static boolean isSymbolicLink(Path path) { return Files.isSymbolicLink(path); }
    public static long size(Path path) throws IOException { return Files.size(path); }
    public static long modifiedMillis(Path path) throws IOException { return Files.getLastModifiedTime(path).toMillis(); }
    public static byte[] readAllBytes(Path path) throws IOException { return Files.readAllBytes(path); }
    public static String readString(Path path) throws IOException { return Files.readString(path, StandardCharsets.UTF_8); }
    public static void write(Path path, byte[] bytes, OpenOption... options) throws IOException { Files.write(path, bytes, options); }
    public static void writeString(Path path, String text, OpenOption... options) throws IOException {
        Files.writeString(path, text, StandardCharsets.UTF_8, options);
    }
    public static void createDirectory(Path path) throws IOException { Files.createDirectory(path); }
    public static void createDirectories(Path path) throws IOException { Files.createDirectories(path); }
    public static void move(Path from, Path to, CopyOption... options) throws IOException { Files.move(from, to, options); }
    public static void delete(Path path) throws IOException { Files.delete(path); }
    public static void deleteIfExists(Path path) throws IOException { Files.deleteIfExists(path); }
    public static InputStream newInputStream(Path path) throws IOException { return Files.newInputStream(path); }
    public static OutputStream newOutputStream(Path path, OpenOption... options) throws IOException {
        return Files.newOutputStream(path, options);
    }
    public static FileChannel channel(Path path, OpenOption... options) throws IOException { return FileChannel.open(path, options); }

    /** Writes through a forced temporary file beside the target and an atomic move. */
    public static void writeAtomic(Path path, byte[] bytes) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        createDirectories(parent);
        // The temporary file sits in the target's own directory so the move stays on one file
        // system. Its name is the target's name with a leading dot and a .tmp suffix.
        Path temporary = parent.resolve("." + path.getFileName() + ".tmp");
        try {
            try (FileChannel channel = channel(temporary, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                // Forcing before the move means the renamed file's contents are already on disk.
                channel.force(true);
            }
            // With ATOMIC_MOVE, readers see either the old file or the complete new one, never a
            // partly written one.
            move(temporary, path, java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            deleteIfExists(temporary);
        }
    }

    /** The mod's regular files under the world, in path order; links are left out. */
    public static List<Path> documents(Path world) throws IOException {
        Path root = world.resolve("data/zianmanager");
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> files = Files.walk(root)) {
            // Sorting gives a stable order independent of how the file system lists entries.
            return files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)).sorted().toList();
        }
    }

    /**
     * One open connection per world directory. Every access goes through static synchronized
     * methods, so the unsynchronized HashMap is only touched under the class lock.
     */
    private static final Map<Path, Connection> connections = new HashMap<>();

    /** The world that holds this file and has the index switched on, or null. */
    private static Path world(Path file) throws IOException {
        // Starts at the file's own directory and climbs. For a ledger at
        // world/data/zianmanager/rewards.json it checks world/data/zianmanager, then world/data,
        // then world.
        for (Path dir = file.toAbsolutePath().normalize().getParent(); dir != null; dir = dir.getParent()) {
            Path settings = dir.resolve("zian-storage/storage.properties");
            if (!Files.isRegularFile(settings)) continue;
            Properties properties = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(settings)) { properties.load(reader); }
            // The first settings file found decides the result. If it names a different manager,
            // null is returned and no higher directory is checked.
            return "sqlite-v1".equals(properties.getProperty("manager")) ? dir : null;
        }
        return null;
    }

    private static synchronized Connection index(Path world) throws IOException {
        Connection connection = connections.get(world);
        // A cached connection is reused without checking whether it is still open.
        if (connection != null) return connection;
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("zian-storage/index.sqlite"));
            try (Statement statement = connection.createStatement()) {
                // Both tables are created on first use, so a new world needs no separate setup
                // step.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS activity (player TEXT PRIMARY KEY, last_seen INTEGER NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS retired_rewards (ledger TEXT NOT NULL, id TEXT NOT NULL,"
                        + " player TEXT NOT NULL, trainer TEXT NOT NULL, cycle INTEGER NOT NULL, created INTEGER NOT NULL,"
                        + " cooldown_minutes INTEGER NOT NULL, battle TEXT, PRIMARY KEY (ledger, id))");
            }
            connections.put(world, connection);
            return connection;
        } catch (SQLException failure) {
            throw new IOException("Índice de almacenamiento no disponible", failure);
        }
    }

    private static String scope(Path world, Path ledger) {
        // The ledger's path relative to the world, with forward slashes, is the ledger column's
        // key, so the key is the same whichever path separator the platform uses.
        return world.relativize(ledger.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    /** Records that the player was on the server; does nothing while the index is off. */
    public static synchronized void recordActivity(Path world, UUID player, long now) throws IOException {
        // Resolving a child of the world makes the parent walk start at the world directory
        // itself.
        Path enabled = world(world.resolve("zian-storage"));
        if (enabled == null) return;
        try (PreparedStatement statement = index(enabled).prepareStatement(
                "INSERT INTO activity (player, last_seen) VALUES (?, ?) ON CONFLICT (player) DO UPDATE SET last_seen = MAX(last_seen, excluded.last_seen)")) {
            statement.setString(1, player.toString());
            statement.setLong(2, now);
            statement.executeUpdate();
        } catch (SQLException failure) {
            throw new IOException("No se pudo registrar la actividad", failure);
        }
    }

    /** True only for a player the index has seen, and not since the cutoff. */
    public static synchronized boolean knownInactive(Path ledger, UUID player, long cutoff) throws IOException {
        Path world = world(ledger);
        if (world == null) return false;
        try (PreparedStatement statement = index(world).prepareStatement("SELECT last_seen FROM activity WHERE player = ?")) {
            statement.setString(1, player.toString());
            // A player without a row returns false, so someone the index never saw is not treated
            // as inactive.
            try (ResultSet row = statement.executeQuery()) { return row.next() && row.getLong(1) < cutoff; }
        } catch (SQLException failure) {
            throw new IOException("Índice de actividad ilegible", failure);
        }
    }

    /** Stores the receipts and the rewritten ledger as one step: a failed write keeps no receipt. */
    public static synchronized void retireRewards(Path ledger, List<RewardReceipt> receipts, byte[] rewritten) throws IOException {
        Path world = world(ledger);
        // Retirement needs the index to hold receipts, so it fails instead of silently dropping
        // claims.
        if (world == null) throw new IOException("SQLite not enabled");
        Connection connection = index(world);
        try {
            // Auto-commit is turned off so the inserted receipts stay uncommitted until the ledger
            // file has been rewritten.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO retired_rewards"
                    + " (ledger, id, player, trainer, cycle, created, cooldown_minutes, battle) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (RewardReceipt receipt : receipts) {
                    // Every receipt is scoped to the same ledger key.
                    statement.setString(1, scope(world, ledger));
                    statement.setString(2, receipt.id().toString());
                    statement.setString(3, receipt.player().toString());
                    statement.setString(4, receipt.trainer());
                    statement.setLong(5, receipt.cycle());
                    statement.setLong(6, receipt.created());
                    statement.setInt(7, receipt.cooldownMinutes());
                    statement.setString(8, receipt.battle() == null ? null : receipt.battle().toString());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            // The old ledger bytes are kept in memory so a failed commit can put them back.
            byte[] original = readAllBytes(ledger);
            // The ledger is rewritten before the commit; if this write fails, the catch below
            // rolls back the receipts and the ledger stays as it was.
            writeAtomic(ledger, rewritten);
            try { connection.commit(); }
            catch (SQLException failure) {
                // Without their receipts the claims go back into the ledger.
                writeAtomic(ledger, original);
                throw failure;
            }
        } catch (SQLException | IOException | RuntimeException failure) {
            try { connection.rollback(); } catch (SQLException ignored) { }
            // I/O failures pass through unchanged, while SQL and runtime failures are wrapped in
            // one IOException.
            throw failure instanceof IOException io ? io : new IOException("No se pudieron retirar los premios", failure);
        } finally {
            // Auto-commit is restored whatever happened, because the same cached connection serves
            // later calls.
            try { connection.setAutoCommit(true); } catch (SQLException ignored) { }
        }
    }

    /** The receipt of one retired claim, or null. */
    public static synchronized RewardReceipt retiredReward(Path ledger, UUID player, String trainer, UUID id) throws IOException {
        // The extra conditions are fixed text joined onto the query, and their values are bound as
        // parameters after the ledger key.
        return receipts(ledger, " AND player = ? AND trainer = ? AND id = ?", player.toString(), trainer, id.toString())
                .stream().findFirst().orElse(null);
    }

    /** Every receipt of a ledger; empty while the index is off. */
    public static synchronized List<RewardReceipt> retiredRewards(Path ledger) throws IOException {
        return receipts(ledger, "");
    }

    private static List<RewardReceipt> receipts(Path ledger, String filter, String... values) throws IOException {
        Path world = world(ledger);
        // While the index is off there are no receipts, so callers see an empty list rather than
        // an error.
        if (world == null) return List.of();
        try (PreparedStatement statement = index(world).prepareStatement("SELECT id, player, trainer, cycle, created,"
                + " cooldown_minutes, battle FROM retired_rewards WHERE ledger = ?" + filter + " ORDER BY created")) {
            statement.setString(1, scope(world, ledger));
            // Parameter 1 is the ledger key, so the caller's values start at index 2.
            for (int i = 0; i < values.length; i++) statement.setString(i + 2, values[i]);
            ArrayList<RewardReceipt> found = new ArrayList<>();
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) found.add(new RewardReceipt(UUID.fromString(row.getString(1)), UUID.fromString(row.getString(2)),
                        row.getString(3), row.getLong(4), row.getLong(5), row.getInt(6),
                        row.getString(7) == null ? null : UUID.fromString(row.getString(7))));
            }
            return found;
        } catch (SQLException failure) {
            throw new IOException("Índice de premios ilegible", failure);
        }
    }

    public static synchronized void closeAll() {
        for (Connection connection : connections.values()) {
            try { connection.close(); } catch (SQLException ignored) { }
        }
        // Clearing the map makes the next index call open a fresh connection.
        connections.clear();
    }
}
