/*
 * Maps packet type bytes to packet classes, and back. A static block fills both tables once, when
 * the class first loads. readPacket reads a header, creates the class registered for its type byte
 * and lets that packet read its body. idOf gives the byte to use when sending a packet.
 */
package rhen.taxiandroid.packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * хранилище связок тип пакета - код
 */
public class PacketRegistry {

    /**
     * Keyed by Byte id, holding the packet Class.
     */
    private static Hashtable classesById;
    /**
     * Keyed by packet Class; it holds the whole PacketBinding, not just the id.
     */
    private static Hashtable idsByClass;

    static {
      classesById = new Hashtable();
      idsByClass = new Hashtable();
      // Runs after both tables exist, because register writes into each of them.
      registerAll();
    }

	/**
	 * Pairs one packet class with its wire id for registration.
	 */
	static class PacketBinding {
		public PacketBinding(Class packetClass, byte id) {
			this.packetClass = packetClass;
			this.id = id;
		}

		final Class packetClass;
		final byte id;
	}
    
    private static synchronized void registerAll() {
        // Each id in this table is unique and at most 109, so every (byte) cast keeps its value.
        // An id above 127 would wrap to a negative byte. A repeated id would leave only the later
        // class in classesById.
        PacketBinding[] bindings = new PacketBinding[] { 
                new PacketBinding(EchoRequest.class, (byte) 1),
                new PacketBinding(EchoResponse.class, (byte) 2),
                new PacketBinding(LoginOLDRequest.class, (byte) 3),
                new PacketBinding(OutdatedVersionResponse.class, (byte) 4),

                new PacketBinding(CommonPrefs.class, (byte) 98),
                new PacketBinding(StoyanStatus.class, (byte) 61),

                new PacketBinding(EkipCheckOnStoyanRequestAlt.class, (byte) 51),
                new PacketBinding(EkipCheckOnStoyanResponse.class, (byte) 103),

                new PacketBinding(EkipListOnStoyanRequest.class, (byte) 60),
                new PacketBinding(EkipListOnStoyanResponse.class, (byte) 20),

                new PacketBinding(ListFreeOrdersRequest.class, (byte) 71),
                new PacketBinding(ListFreeOrdersResponse.class, (byte) 102),
                new PacketBinding(SidOnlyPacket.class, (byte) 104),

                new PacketBinding(ListHistoryOrderRequest.class, (byte) 88),
                new PacketBinding(ListHistoryOrderResponse.class, (byte) 74),

                new PacketBinding(ListGPSPointRequest.class, (byte) 40),
                new PacketBinding(ListGPSPointResponse.class, (byte) 70),

                new PacketBinding(PacketTripFinishedInfoRequest.class, (byte) 55),
                new PacketBinding(PacketTripFinishedInfoResponse.class, (byte) 79),

                new PacketBinding(PacketVersionInfoRequest.class, (byte) 44),
                new PacketBinding(PacketVersionInfoResponse.class, (byte) 94),

                new PacketBinding(MessageToClient.class, (byte) 10),
                new PacketBinding(MessageToServer.class, (byte) 23),

                new PacketBinding(FirstOsmotrRequest.class, (byte) 52),
                new PacketBinding(RegularOsmotrResponse.class, (byte) 24),
                new PacketBinding(InspectionWithPhotoRequest.class, (byte) 105),

                new PacketBinding(FinishOsmotrRequest.class, (byte) 42),
                new PacketBinding(FinishOsmotrResponse.class, (byte) 56),

                new PacketBinding(OfferRequest.class, (byte) 22),
                new PacketBinding(OfferRequestAck.class, (byte) 13),
                new PacketBinding(OfferResponse.class, (byte) 89),
                new PacketBinding(OfferResponseAck.class, (byte) 63),

                new PacketBinding(FreeOrderTakeRequest.class, (byte) 41),
                new PacketBinding(FreeOrderTakeResponse.class, (byte) 30),
                new PacketBinding(ClientStateChangedRequest.class, (byte) 100),
                new PacketBinding(ClientStateChangedResponse.class, (byte) 11),

                new PacketBinding(CreditRequest.class, (byte) 33),
                new PacketBinding(CreditResponse.class, (byte) 99),

                new PacketBinding(PacketClientStateAddInfoPhotoOsmotrRequest.class, (byte) 91),
                new PacketBinding(PacketClientStateAddInfoBaseRequest.class, (byte) 77),
                new PacketBinding(PacketClientStateAddInfoCreditRequest.class, (byte) 95),
                new PacketBinding(PacketClientStateAddInfoCreditResponse.class, (byte) 43),
                new PacketBinding(PacketTerminalStateChanged.class, (byte) 92),

                new PacketBinding(ListReservationOrderRequest.class, (byte) 85),
                new PacketBinding(ListReservationOrderResponse.class, (byte) 86),
                new PacketBinding(ReservationTakeRequest.class, (byte) 87),
                new PacketBinding(PacketTakeReservOrderResponse.class, (byte) 32),
                new PacketBinding(ReservationCancelRequest.class, (byte) 62),
                new PacketBinding(ReservationCancelResponse.class, (byte) 90),

                new PacketBinding(RatingRequest.class, (byte) 76),
                new PacketBinding(RatingResponse.class, (byte) 80),

                new PacketBinding(ConfirmReservOrderRequest.class, (byte) 96),
                new PacketBinding(ConfirmReservOrderResponse.class, (byte) 45),
                
                new PacketBinding(PacketClientEventRequest.class, (byte) 78), 

                new PacketBinding(EkipCheckOnStoyanRequest.class, (byte) 93),
                
                new PacketBinding(ListHistoryMessageRequest.class, (byte)97), 
                new PacketBinding(ListHistoryMessageResponse.class, (byte)7),
                
                new PacketBinding(OrderInfo.class, (byte) 75),
                new PacketBinding(PacketChangeFlagForAuto.class, (byte) 72),
                
                new PacketBinding(DelayPhotoInspectionRequest.class, (byte) 101),
                new PacketBinding(DelayPhotoInspectionResponse.class, (byte) 31),

                new PacketBinding(FCMTokenRequest.class, (byte) 21),
                
                new PacketBinding(CreateSessionRequest.class, (byte) 106),
                new PacketBinding(CreateSessionResponse.class, (byte) 107),
                new PacketBinding(LoginRequest.class, (byte) 108),
                new PacketBinding(LoginResponse.class, (byte) 109),

        };
        // Registers the bindings in table order, so a later duplicate entry overwrites an earlier
        // one.
        for (int i = 0; i < bindings.length; i++) {
            register(bindings[i]);
        }
    }

    private static void register(PacketBinding packetBinding) {
        idsByClass.put(packetBinding.packetClass, packetBinding);
        // The id is boxed as a Byte, so lookups must also use a Byte key, as create does.
        classesById.put(new Byte(packetBinding.id), packetBinding.packetClass);
    }

    /**
     * Creates an instance through reflection. This needs a no-argument constructor that
     * newInstance can reach. If instantiation throws, the exception is dropped and null is
     * returned.
     */
    private static Packet create(byte packetId) {
        Class type = (Class) classesById.get(new Byte(packetId));
        Packet packet = null;
        // An unregistered type byte yields a PacketUnknown carrying that byte, instead of failing.
        if (type == null) {
            packet = new PacketUnknown(packetId);
        } else {
            try {
                packet = (Packet) type.newInstance();
            } catch (Exception ex) {
            }
        }
        return packet;
    }

    public static Packet readPacket(DataInputStream dis) throws IOException {      

        // The header is read first: a magic byte that must equal 123, otherwise IOException is
        // thrown, then the type byte and an int body size.
        PacketHeader ph = new PacketHeader();
        ph.read(dis);

        Packet packet = create(ph.getType());
        
        // For an unknown type, the body is skipped by reading exactly the header's size in bytes.
        // For example, a size of 12 consumes 12 bytes. The PacketUnknown's own read runs after
        // that.
        if (packet.getClass().equals(PacketUnknown.class)) {
            dis.readFully(new byte[ph.getSize()]);
        }
        
        packet.read(dis);
        return packet;
    }

    /**
     * The lookup uses the exact runtime class; a subclass does not inherit its parent's entry.
     */
    private static PacketBinding entryFor(Class klass) {
        return (PacketBinding) idsByClass.get(klass);
    }

    /**
     * The packet's exact class must be registered, because an absent class has no entry and
     * reading its id then throws NullPointerException.
     */
    public static byte idOf(Packet packet) {
        return entryFor(packet.getClass()).id;
    }

}
