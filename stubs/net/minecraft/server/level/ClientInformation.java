// Stand-in for Minecraft 1.21.1's ClientInformation: the client's settings (language and view distance only).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2); }
}
