/*
 * Maps numeric service ids to service constants, each carrying a display name, a callback storage
 * kind and a factory method that builds a handler for that service. The constructor validates each
 * id, then a static block indexes every constant by id into a fixed-size table that fromId reads,
 * so a number resolves to its constant in one array lookup. Ids run from 0 to 15 with 4
 * unassigned.
 */
package com.melveren.npcommon;

import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.FileServiceHandler;
import com.melveren.npcommon.services.FtpServiceHandler;
import com.melveren.npcommon.services.GpsServiceHandler;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.melveren.npcommon.services.ParametersHandler;
import com.melveren.npcommon.services.PingServiceHandler;
import com.melveren.npcommon.services.RpcServiceHandler;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.melveren.npcommon.services.ShellServiceHandler;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.melveren.npcommon.services.SpConfigServiceHandler;
import com.melveren.npcommon.services.TunnelServiceHandler;
import com.melveren.npcommon.services.XmlConfigServiceHandler;

public enum ServicesEnumeration {

    /**
     * Each constant overrides makeHandler with a narrower return type, and every call creates a
     * new handler instance.
     */
    TUNNEL_MANAGEMENT(0, "Tunnel", CallbackStorage.QUEUE) {
        public TunnelServiceHandler makeHandler() {
            return new TunnelServiceHandler();
        }
    },
    
    REGISTRY(1, "Registry", CallbackStorage.QUEUE) {
        public ConfigCommandHandler makeHandler() {
            return new ConfigCommandHandler();
        }
    }, 
    
    GPS(2, "NPC GPS", CallbackStorage.QUEUE) {
        public GpsServiceHandler makeHandler() {
            return new GpsServiceHandler();
        }
    },
    
    /**
     * Only this constant uses MAP storage and XML_CONFIG uses QUEUE_OR_MAP; every other constant
     * uses QUEUE.
     */
    NPC_SHELL(3, "NPC Shell", CallbackStorage.MAP) {
        public ShellServiceHandler makeHandler() {
            return new ShellServiceHandler();
        }
    },
    
    /**
     * Id 4 has no constant, so INT_MAPPING[4] stays null and fromId(4) throws NPException.
     */
    NPC_FILE(5, "NPC File", CallbackStorage.QUEUE) {
        public FileServiceHandler makeHandler() {
            return new FileServiceHandler();
        }
    },
    
    NPC_RPC(6, "NPC RPC", CallbackStorage.QUEUE) {
        public RpcServiceHandler makeHandler() {
            return new RpcServiceHandler();
        }
    },
    
    FTP(7, "FTP", CallbackStorage.QUEUE) {
        public FtpServiceHandler makeHandler() {
            return new FtpServiceHandler();
        }
    },
    
    INVENTORY(8, "INVENTORY", CallbackStorage.QUEUE) {
        public InventoryServiceHandler makeHandler() {
            return new InventoryServiceHandler();
        }
    }, 
    
    XML_CONFIG(9, "XML Configuration", CallbackStorage.QUEUE_OR_MAP) {
        public XmlConfigServiceHandler makeHandler() {
            return new XmlConfigServiceHandler();
        }
    },

    SIMPLE_REQUEST(10, "Simple Request", CallbackStorage.QUEUE) {
        public SimpleRequestServiceHandler makeHandler() {
            return new SimpleRequestServiceHandler();
        }
    },
    
    PARAMETERS(11, "Parameters", CallbackStorage.QUEUE) {
        public ParametersHandler makeHandler() {
            return new ParametersHandler();
        }
    },

	SESSION_MANAGEMENT(12,"Session Management", CallbackStorage.QUEUE) {
		public SessionServiceHandler makeHandler() {
			return new SessionServiceHandler();
		}
	}, 
	
	PING(13,"Ping", CallbackStorage.QUEUE) {
        public PingServiceHandler makeHandler() {
            return new PingServiceHandler();
        }
    },

	SECURITY(14,"Security", CallbackStorage.QUEUE) {
		public SecurityServiceHandler makeHandler() {
			return new SecurityServiceHandler();
		}
	},

	SP_CONFIG(15,"Sp_Config", CallbackStorage.QUEUE) {
		public SpConfigServiceHandler makeHandler() {
			return new SpConfigServiceHandler();
		}
	};

    /**
     * Length of INT_MAPPING; every id must be below it, because the static block indexes the array
     * by id and an id of 16 or more would throw during class initialization.
     */
    private static final int SERVICE_COUNT = 16;

    private final int id;

    private final String name;

    private final CallbackStorage cbStorage;

    /**
     * Filled in the static block rather than the constructor, because enum constants are
     * constructed before this field is assigned and would see it as null.
     */
    private static final ServicesEnumeration[] INT_MAPPING = new ServicesEnumeration[SERVICE_COUNT];

    /**
     * An id outside 0..Header.MAX_ID throws here, which aborts initialization of the whole enum on
     * first use.
     */
    private ServicesEnumeration(int id, String name, CallbackStorage cbStorage) {
        if (id < 0 || id > Header.MAX_ID) {
            throw new IllegalArgumentException("Service ID cannot be greater than Header.MAX_ID (=" + Header.MAX_ID + ")");
        }
        this.id = id;
        this.name = name;
        this.cbStorage = cbStorage;
    }

    public abstract ServiceDataHandler makeHandler();

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public CallbackStorage getCbStorage() {
        return cbStorage;
    }

    /**
     * Gives, for example, "3: NPC Shell" for NPC_SHELL.
     */
    public String toString() {
        return "" + id + ": " + name;
    }

    /**
     * The range test comes before indexing so out-of-range ids throw NPException rather than an
     * array index error; fromId(9) returns XML_CONFIG, while fromId(4) passes the range test,
     * finds a null slot and also throws.
     */
    public static ServicesEnumeration fromId(int id) throws NPException {
        if (id >= 0 && id < SERVICE_COUNT) {
            final ServicesEnumeration s = INT_MAPPING[id];
            if (s != null) {
                return s;
            }
        }
        throw new NPException("Not a valid service Id");
    }

    static {
        ServicesEnumeration[] values = values();
        for (final ServicesEnumeration state : values) {
            // A duplicate id would overwrite the earlier constant here, leaving that constant
            // unreachable through fromId.
            INT_MAPPING[state.id] = state;
        }
    }
}
