// Stand-in for NeoForge's PayloadRegistrar: codec and handler of each payload type, per direction.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public static final Map<ResourceLocation, Handler<?>> TO_SERVER = new HashMap<>(), TO_CLIENT = new HashMap<>();

    /**
     * Codecs here read a plain FriendlyByteBuf, whereas NeoForge's registrar takes codecs over
     * RegistryFriendlyByteBuf.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type.id(), new Handler<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id(), new Handler<>(codec, handler));
        return this;
    }

    /** Sends the payload over the wire format: encoded, decoded, then handled for the player. */
    public static void deliver(Map<ResourceLocation, Handler<?>> handlers, CustomPacketPayload payload, Player player) {
        Handler<?> handler = handlers.get(payload.type().id());
        if (handler == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        handler.deliver(payload, player);
    }

    public static CustomPacketPayload wire(Map<ResourceLocation, Handler<?>> handlers, CustomPacketPayload payload) {
        Handler<?> handler = handlers.get(payload.type().id());
        if (handler == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        return handler.copy(payload);
    }

    public record Handler<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        T copy(CustomPacketPayload payload) {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            codec.encode(buffer, (T) payload);
            return codec.decode(buffer);
        }

        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, Player player) {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            codec.encode(buffer, (T) payload);
            // The handler runs within the sender's call, on a freshly decoded copy, not later when
            // a packet arrives as in NeoForge.
            handler.handle(codec.decode(buffer), () -> player);
        }
    }
}
