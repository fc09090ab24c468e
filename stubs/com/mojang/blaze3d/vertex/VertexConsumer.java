// Stand-in for blaze3d's VertexConsumer: vertices go nowhere here.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {}
