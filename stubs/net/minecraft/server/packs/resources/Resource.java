// Stand-in for Minecraft 1.21.1's Resource: a file of a resource pack.
package net.minecraft.server.packs.resources;

public class Resource {}
