/*
 * Builds one reply packet for a service request and sends it through the given SHTP while the
 * object is being constructed. Each constructor stores only the fields its service needs and then
 * calls send(), which switches on the service enum to build the matching command and handler and
 * wrap it in a Packet. Every branch except INVENTORY hands that Packet to buildPacket, which
 * serializes it into the shared os stream and then sends or posts the bytes, depending on
 * postPacket. Fields a given constructor does not set keep their defaults: status 0, typeSecure
 * and functionCode -1, and null objects.
 */
package com.tellelin.avenger.communication;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.CommandAndKey;
import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.FileServiceHandler;
import com.melveren.npcommon.services.GpsCommand;
import com.melveren.npcommon.services.GpsServiceHandler;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.melveren.npcommon.services.RegistryCommand;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.ShellCommand;
import com.melveren.npcommon.services.ShellServiceHandler;
import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.melveren.npcommon.services.SpConfigCommand;
import com.melveren.npcommon.services.SpConfigServiceHandler;
import com.melveren.npcommon.services.TunnelServiceHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Response {
    
    static Logger logger = Logger.getLogger("Response");
    
    /**
     * Chooses the branch in send(); send() switches on it directly, so it must be non-null by the
     * time send() runs.
     */
    private ServicesEnumeration     responseServiceEnum         =   null;
    private int                     status                      =   0;
    private String                  data                        =   null;
    /**
     * When false, buildPacket calls responseShtp.send(bufftemp, true); when true, it calls
     * responseShtp.postPacket(bufftemp). Constructors that take no postPacket argument leave it
     * false.
     */
    private boolean                 postPacket                      =   false;
    /**
     * Boxed so it can be null; the SP_CONFIG branch uses its nullness to pick the command version.
     */
    private Long                    reference                   =   null;
    private SHTP                    responseShtp                =  null;
    private InventoryServiceHandler responseIsh                 =  null;
    private TunnelServiceHandler    responseTsh                 =  null;
    private FileServiceHandler      responseFsh                 =  null;
    private ByteBuffer              bufftemp                    =   null;
    /**
     * One stream per Response; every packet written by send() or buildPacket goes into it, and the
     * whole buffer contents are then wrapped and sent.
     */
    private final ByteArrayOutputStream  os                          = new ByteArrayOutputStream();
    /**
     * Only the SECURITY branch reads this, as the SecurityCommand type.
     */
    private int                     typeSecure                  = -1;
    /**
     * Read only by the SIMPLE_REQUEST branch, both to pick the command version and as the function
     * code it writes.
     */
    private int                     functionCode                = -1;
    private byte[]                  byteBuffer                  = null ;
    
    /*****************************************************Constructors************************************************/
    // For SERVICE.SECURITY
    public Response(SHTP shtp, ServicesEnumeration se, int status, int typeSecure, boolean postPacket, String data){
        responseServiceEnum     = se;
        this.status             = status;
        this.data               = data;
        this.typeSecure         = typeSecure;
        responseShtp            = shtp;
        this.postPacket                 = postPacket;
        // send() runs inside the constructor, so every field it reads must be assigned above this
        // call; the packet has already gone out when the constructor returns.
        send( );
    }
    
    // For SERVICE.SIMPLE_REQUEST
    public Response(SHTP shtp, ServicesEnumeration se, int ref, int function, byte[] buffer, boolean postPacket ) { 
        responseServiceEnum     = se;
        byteBuffer              = buffer;
        functionCode            = function; 
        // The int reference is widened to long and boxed, so this path never leaves reference
        // null.
        reference               = (long) ref;
        responseShtp            = shtp;
        this.postPacket                 = postPacket;
        send( );
    }
    
    // For SERVICE.NPC_SHELL
    /**
     * Constructor response used for command NPC shell
     * in order to get reference and status of command.
     * 
     * @param shtp
     * @param se
     * @param status
     * @param ref
     */
    public Response(SHTP shtp, ServicesEnumeration se, int status, Long ref){
        // postPacket is not set here and stays false, so buildPacket always uses the direct send.
        responseServiceEnum     = se;
        this.status             = status;
        this.reference          = ref;
        responseShtp            = shtp;
        send( );
    }
    
    /**
     * Also records functionCode, which send() reads only in the SIMPLE_REQUEST branch; byteBuffer
     * stays null on this path.
     */
    public Response(SHTP shtp, ServicesEnumeration se, int status, Long ref, int function){
        responseServiceEnum     = se;
        this.status             = status;
        this.functionCode       = function;
        this.reference          = ref;
        responseShtp            = shtp;
        send( );
    }
    
    // For SERVICE.GPS
    public Response(SHTP shtp, ServicesEnumeration se, int status, Long ref, boolean postPacket){
        responseServiceEnum     = se;
        this.status             = status;
        this.reference          = ref;
        responseShtp            = shtp;
        this.postPacket                 = postPacket;
        send( );
    }
    
    // For SERVICE.NPC_FILE
    /**
     * Constructor response used for command NPC file.
     * 
     * @param fsh
     * @param se
     */
    public Response(SHTP shtp, ServicesEnumeration se, FileServiceHandler fsh) {
        responseServiceEnum = se;
        this.responseFsh = fsh;
        responseShtp = shtp;
        send( );
    }
    
    // For SERVICE.INVENTORY
    /**
     * Constructor response used for command Inventory.
     * Prepare the response with state of Inventory Service
     * and Inventory List.
     * 
     * @param ish
     * @param se
     */
    public Response(SHTP shtp, ServicesEnumeration se, InventoryServiceHandler ish, boolean postPacket)
    {
        // ish is dereferenced before any field is stored, so a null handler throws here and
        // nothing is sent.
        logger.d("response service id "+ish.getServiceId());
        logger.d("response service id "+ish.getCmdList().size());
        responseServiceEnum     = se;
        responseIsh             = ish;
        responseShtp            = shtp;
        this.postPacket                 = postPacket;
        send( );
    }
    
    public Response(SHTP shtp, ServicesEnumeration se, TunnelServiceHandler tsh) {
        responseServiceEnum     = se;
        responseTsh = tsh;
        responseShtp            = shtp;
        send();
    }
    /*****************************************************************************************************************/
    
    public void send() {
        XmlConfigServiceHandler xmlConfServRep  = null;
        SpConfigServiceHandler  spConfServRep   = null;
        XmlConfigCommand xcc= null;
        SpConfigCommand  scc= null;
        // Each case builds one packet; an unmatched enum value falls to default and sends nothing.
        switch (responseServiceEnum) {
            
            case INVENTORY :
                try {
                    Packet paquetEcriture = new Packet(responseIsh);
                    // The compression flag is set on the header before writing, so the serialized
                    // bytes use it.
                    paquetEcriture.getHeader().setCompression(true);
                    paquetEcriture.writeUncounted(os, null);
                    bufftemp = ByteBuffer.wrap(os.toByteArray());
                    logger.d(paquetEcriture.toString());
                    // Always the direct send; this branch does not consult postPacket.
                    responseShtp.send(bufftemp, true);
                } catch (IOException e) {
                    // The IOException is only logged at debug level; the caller gets no signal
                    // that nothing was sent.
                    logger.d(e.toString());
                }
            break;
            
            case XML_CONFIG :
                logger.d("XML reference " + reference);
                // A shared KernelService flag selects command version 2 when set and 1 otherwise.
                if (KernelService.messageXmlAdvenced)
                    xcc = new XmlConfigCommand(2);
                else
                    xcc = new XmlConfigCommand(1);
                xcc.setStatus(status);
                xcc.setReference(reference);
                xcc.setXmlContent("");
                
                xmlConfServRep  = new XmlConfigServiceHandler(xcc);
                buildPacket(new Packet(xmlConfServRep));
                
                // Decrements a shared KernelService counter after the packet is built, even if
                // buildPacket caught an IOException and sent nothing.
                KernelService.cptXmlAndActionTDStillCurrent--;
            break;
            
            case SP_CONFIG :
                logger.d("SP reference " + reference);
                // Version 2 when a reference is present, otherwise 1; for example, a null
                // reference gives SpConfigCommand(1), and setReference then receives null.
                if (reference != null)
                    scc = new SpConfigCommand(2);
                else
                    scc = new SpConfigCommand(1);
                scc.setStatus(status);
                scc.setAnswer("");
                scc.setReference(reference);
                
                spConfServRep   = new SpConfigServiceHandler(scc);
                buildPacket(new Packet(spConfServRep));
            break;
            
            case REGISTRY :
                ArrayList<CommandAndKey>        cmdKeys                 = new ArrayList<CommandAndKey>(); 
                CommandAndKey                   cmdKey                  = null;

                // Only status 0 is accepted; any other value, negative included, yields the
                // rejected key.
                if (status == 0)
                    cmdKey  = new CommandAndKey(CommandAndKey.CONFIGURATION_ACCEPTED);
                else
                    cmdKey  = new CommandAndKey(CommandAndKey.CONFIGURATION_REJECTED);
                
                cmdKeys.add(cmdKey);
                RegistryCommand         registryCommand       = new RegistryCommand(cmdKeys);
                ConfigCommandHandler    cCH                   = new ConfigCommandHandler(registryCommand);
                
                buildPacket(new Packet(cCH));
            break;
            
            case TUNNEL_MANAGEMENT:
                buildPacket(new Packet(responseTsh));
            break;
            
            case NPC_FILE: 
                buildPacket(new Packet(responseFsh));
            break;
            
            case NPC_SHELL :
                // The same status value is written both as the reply status and as the command
                // status.
                ShellCommand 			shellCommandRep = new ShellCommand(1); // always 1 (status)
                shellCommandRep.setStatus(status);
                shellCommandRep.setCommandStatus(status);
                shellCommandRep.setReference(reference);
                ShellServiceHandler     shellServRep    = new ShellServiceHandler(shellCommandRep);
                
                buildPacket(new Packet(shellServRep));
            break;
            
            case GPS :
                GpsCommand gpsC=new GpsCommand(1);
                // Only status is carried, as the return code.
                gpsC.setReturnCode(status);
                
                GpsServiceHandler gsh=new GpsServiceHandler(gpsC);
                buildPacket(new Packet(gsh));
            break;
            
            case SECURITY:
                SecurityCommand scRep=new SecurityCommand(typeSecure);
                scRep.setReturnCode(status);
                
                // Data is written only when a non-null string was passed to the SECURITY
                // constructor.
                if (data!=null)
                    scRep.setData(data);
                
                SecurityServiceHandler h=new SecurityServiceHandler(scRep);
                buildPacket(new Packet(h));
            break;
            
            case SIMPLE_REQUEST :
                // functionCode 5 selects command version 1 and any other value selects 0; for
                // example, the default -1 gives version 0.
                SimpleRequestCommand src = new SimpleRequestCommand( functionCode == 5 ? 1 : 0 )  ;
                // Reference comes from the SIMPLE_REQUEST constructor, which always sets it from
                // an int.
                src.setId(reference);
                src.setFunctionCode( functionCode ) ;
                src.setResult(status);
                src.setBuffer(byteBuffer) ; 
                
                SimpleRequestServiceHandler srh = new SimpleRequestServiceHandler(src);
                buildPacket(new Packet(srh));
            break ;
            
            default :
                // A value with no case is logged as a warning and no packet is built or sent.
                logger.w("Unknown value (" + responseServiceEnum +")");
            break;
        }
    }
    
    /**
     * Write the packet in the OutputStream then put it into byteArray.
     * Finally, send or post it through the SHTP.
     */
    private void buildPacket(Packet p) {
        try {
            // Writes into os, which is shared with the rest of the object, so the wrap below takes
            // everything written to os so far.
            p.writeUncounted(os, null);
            bufftemp = ByteBuffer.wrap(os.toByteArray());
            logger.d(p.toString());
            // postPacket decides between the direct send and the post call on the SHTP.
            if (!postPacket)
                responseShtp.send(bufftemp, true);
            else
                responseShtp.postPacket(bufftemp);
        } catch (IOException e) {
            // As in the INVENTORY branch, failures are only logged at debug level and are not
            // rethrown.
            logger.d(e.toString());
        }
    }
}
