// Stand-in for blaze3d's RenderTarget: a framebuffer, nothing is drawn here.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {}
