// Stand-in for Minecraft 1.21.1's MultiBufferSource: buffers that take nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        @Override public VertexConsumer getBuffer(RenderType type) { return new VertexConsumer() {}; }
        /**
         * Draws nothing here, unlike Minecraft, which flushes the batches.
         */
        public void endBatch() {}
        public void endBatch(RenderType type) {}
    }
}
