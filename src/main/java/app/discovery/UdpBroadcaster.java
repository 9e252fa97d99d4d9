/*
 * Broadcasts a discovery request on the LAN and collects replies for about ten seconds. run starts
 * a one-shot timer that sets timedOut. It then sends the encoded request ten times, half a second
 * apart, to the broadcast address of the configured interface, and receives on the same socket
 * until timedOut is set. Each decoded reply is routed to a DeviceProbe chosen by sender address;
 * the probe is created on first contact and given the shared socket so it can send its own
 * requests. onFinished is called in every outcome, after which the socket is closed and the timer
 * stopped.
 */
package app.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import smartlink.appliance.Logger;

/**
 * UDP 型设备发现广播器 
 */
public class UdpBroadcaster implements Runnable {

    protected int port;
    /**
     * Written by the timer thread and polled by the receive loop in run.
     */
    protected boolean timedOut = false;
    protected Frame lastPacket = null;
    protected DiscoveryHandler callback;
    Frame requestPacket;//请求的包
    InetAddress localAddress;
    /**
     * One probe per replying address for the whole run, searched linearly on every received frame.
     */
    private ArrayList<DeviceProbe> sessions;

    UdpBroadcaster(int port, InetAddress localAddress, Frame requestPacket, DiscoveryHandler callback) {
        this.port = port;
        this.localAddress = localAddress;
        this.requestPacket = requestPacket;
        this.callback = callback;
        this.sessions = new ArrayList<DeviceProbe>();
    }
    
    //获取局域网内广播地址 
    private InetAddress findBroadcastAddress() {
    	InetAddress ret = null;
    	Enumeration<NetworkInterface> interfaces = null;
    	try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
    	while (interfaces.hasMoreElements()) {
    		NetworkInterface iFace = interfaces.nextElement();
    		Iterator<InterfaceAddress> iterator = iFace.getInterfaceAddresses().iterator();
    		while (iterator.hasNext()) {
    			InterfaceAddress interfaceAddress = iterator.next();
    			// The name check runs per address, so the addresses of non-matching interfaces are
    			// still iterated but never yield a result.
    			if (LanSettings.interfaceName().equals(iFace.getName())) {
    				if (!(interfaceAddress.getAddress() instanceof Inet4Address)) { continue; }
					// An interface without broadcast (loopback) is sent to its own address.
					ret = interfaceAddress.getBroadcast() != null ? interfaceAddress.getBroadcast() : interfaceAddress.getAddress();
					return ret;
				}
    			
    		}
    	}
    	return null;
    }

    @Override
    public void run() {
    	// 定时器 超过一段时间后, 设备的搜索就终止.
    	ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		Runnable runnable = new Runnable() {
            @Override
            public synchronized void run() {
            	UdpBroadcaster.this.timedOut = true;
            	if (Logger.debugEnabled) {
            		Logger.debug(this.getClass(), "Multicast Timeup!!");
            	}
            }
        };
        // 10s 后就超时了
        scheduledExecutorService.schedule(runnable, (long)(10 * 1000), TimeUnit.MILLISECONDS);

        DatagramSocket socket = null;
        try {
            DatagramPacket dp;
        	socket = new DatagramSocket(this.port);
            // The 3 s receive timeout makes the loop recheck timedOut, so finishing can lag the
            // timer by up to 3 s.
            socket.setSoTimeout(3000);
            
            byte[] requestPacketByte = requestPacket.encode();
            InetAddress broadcast = null;
            broadcast = findBroadcastAddress();
            // Without a broadcast address nothing is sent, but the loop still listens until the
            // timer fires.
            if (broadcast == null) {
            	if (Logger.errorEnabled) {
            		Logger.error(this.getClass(), "Can't send broadcast because can't get broadcast address.");
            	}
            } else {
            	dp = new DatagramPacket(requestPacketByte, requestPacketByte.length, broadcast, LanSettings.adaptorUdpPort());
            	for (int z = 0; z < 10; z++) {
                    socket.send(dp);
                    if (Logger.debugEnabled) {
                    	Logger.debug(this.getClass(), "send udp broadcast  send_packet:" + (z + 1));
                    }
                    // 每0.5秒发送一次
                    try {
                        Thread.sleep(500);
                        if (Logger.debugEnabled) {
                        	Logger.debug(this.getClass(), "Sleep send udp broadcast  send_packet:" + (z + 1));
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            DeviceProbe dvs; 
            
            //发送广播完成后，开始等待接收数据直到超时
            while (!this.timedOut) {
            	try {
                    // Datagrams longer than 1024 bytes are truncated to fit the buffer.
                    byte[] buffer = new byte[1024];
                    dp = new DatagramPacket(buffer, buffer.length);
                	socket.receive(dp);
                    if (Logger.debugEnabled) {
                    	Logger.debug(this.getClass(), "receive udp  receive_packet:");
                    }

                    this.lastPacket = new Frame((short)0);

                	// Frames that decode to -1 are skipped before any probe is created for their
                	// sender.
                	if (this.lastPacket.decode(buffer) == -1) {
                		continue;
                	}
                	dvs = null;
                	InetAddress address =  dp.getAddress();
                    
                    for (int i=0; i<this.sessions.size(); i++) {
                    	if(address.equals(this.sessions.get(i).getAddress())) {
                    		dvs = this.sessions.get(i);
                    		break;
                    	}
                    }
                    if (dvs == null) {
                    	// The new probe takes its transaction id from the first frame received
                    	// from that address.
                    	dvs = new DeviceProbe(this.lastPacket.tid, address, socket, this.callback);
                    	this.sessions.add(dvs);
                    }
                    
                    dvs.handlePacket(this.lastPacket);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	this.callback.onFinished();
        	if(socket != null) socket.close();
        	scheduledExecutorService.shutdownNow();
        }
        
    }
    
	
}
