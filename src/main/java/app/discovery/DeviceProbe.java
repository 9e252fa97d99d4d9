/*
 * Runs a two-stage discovery exchange with one responding node over UDP. handlePacket dispatches
 * by stage. In stage 0, firstStage reads the node's reply to the broadcast, sends a five-property
 * 0x62 request to each listed air conditioner or cleaner, and counts the requests in pendingCount.
 * In stage 1, checkStage validates each reply, builds an Appliance and reports it to the callback,
 * moving to stage 2 once pendingCount falls to zero. Invalid replies are reported through onDrop,
 * and sourceAddress, set in the first stage, is read by the second.
 */
package app.discovery;

import aircon.frame.VersionFrameDecoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceHelper;
import smartlink.appliance.Logger;

/**
 * UDP 协议设备发现探针 /SYTALIN Discovery Nodes
 */
public class DeviceProbe {

    /**
     * Only moves forward: firstStage sets 1 and checkStage sets 2, and at 2 handlePacket accepts
     * nothing more.
     */
    private int stage = 0; //状态阶段信息 0:停滞状态(阶段1之前的状态) 1:阶段一成功 2:阶段二成功
    /**
     * Requests sent by firstStage minus complete replies accepted by checkStage; reaching zero
     * ends the exchange for this address.
     */
    private int pendingCount;

	private short tid;
    private InetAddress address;
    private DatagramSocket socket;
    private DiscoveryHandler callback;
	/**
	 * Each request datagram is sent this many times in a row; being static, the count is shared by
	 * all probes.
	 */
	private static int sendRepeatCount = 3;
	/**
	 * Object code of the node that answered the broadcast; recorded when a request is sent and
	 * used as the group id of every Appliance built later.
	 */
	private SytalinFrame.ObjectCode sourceAddress;

    public DeviceProbe(short tid, InetAddress address, DatagramSocket socket, DiscoveryHandler callback) {
        this.tid = tid;
        this.address = address;
        this.socket = socket;
        this.callback = callback;
        pendingCount =0;
    }

    /**
     * Maps a class group and class code pair to a type name, e.g. group 0x01 with class 0x30 gives
     * "AIR_CON"; an unmatched class breaks out of the inner switch and falls through to "OTHER",
     * as does any other group.
     */
    private String deviceTypeName(SytalinFrame.ObjectCode code) {
        switch (code.classGroupCode) {
            case (byte)0x01:
                switch (code.classCode) {
                    case (byte)0x30: return "AIR_CON";
                    case (byte)0x35: return "AIR_CLEANER";
                }
                break;
            case (byte)0x03:
                switch (code.classCode) {
                    case (byte)0xB7: return "REFRIGERATING";
                    case (byte)0xD3: return "WASHING";
                    case (byte)0xB8: return "HEALSIO";
                }
                break;
        }
        return "OTHER";
    }
    
    /**
     * Validates one reply to a 0x62 request and turns it into an Appliance; returns true while
     * more requests are still pending, and false when the reply was dropped or was the last one
     * expected.
     */
    private boolean checkStage(Frame recvf) {
        boolean[] flags = {false, false, false, false, false};
		int winFlag = 0;
		String[] slots = null;
		String dc = "";
		byte[] baseInfo = null;

		SytalinFrame.FrameProperty prop = null;
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), "udp doCheckStatge");
		}
		//真实出产时间的数据
		byte[] epcBuff = null;
		//处理功能代码(对响应接收到的数据帧进行处理) 0x72
		if (0x72 != recvf.service.code) {
			if (Logger.warnEnabled) {
				Logger.warn(this.getClass(), "doCheckStatge  DROP:ESV_GET_RES");
			}
			// A reply whose service is not 0x72 is still processed when its fourth property
			// carries code 0xfc; otherwise it is dropped.
			if (!((null != recvf.properties) && (recvf.properties.length > 3) && (recvf.properties[3].code == (byte)0xfc))) {
				this.callback.onDrop(address);
				return false;
			}
		}
		//处理属性值(处理数据帧的属性值)
		int recvCount = propertyCount(recvf);
		for (int i=0; i<recvCount; i++) {
			prop = recvf.properties[i];
			if (Logger.debugEnabled) {
				Logger.debug(this.getClass(), "doCheckStatge  prop.code:" + prop.code);
			}
			// Property codes are compared as signed Java bytes, so 0x8a appears as -118 and 0xfc
			// as -4.
			switch (prop.code) {
				case -118: //0x8a
					byte[] makerCode = recvf.properties[0].data;
					// Rejected unless the data is at least three bytes long and begins 0x00, 0x00,
					// 0x05.
					if ((makerCode == null) || (makerCode.length < 3)
							|| (makerCode[0] != (byte)0x00) || (makerCode[1] != (byte)0x00)
							|| (makerCode[2] != (byte)0x05)) {
						if (Logger.warnEnabled) {
							Logger.warn(this.getClass(), "doCheckStatge  DROP:MAKER_CODE");
						}
						this.callback.onDrop(address);
						return false;
					}
					flags[0] = true;
					break;
				case -116: //0x8c
					dc = prop.getDataString();
					if (dc == null || dc.length() == 0) {
						if (Logger.errorEnabled) {
							Logger.error(this.getClass(), "doCheckStatge  Product code is null or empty!" + dc);
						}
						this.callback.onDrop(address);
						return false;
					}
					flags[1] = true;
					break;
			    case -16: //0xf0
			        baseInfo = prop.getBaseInfo();
					if (baseInfo == null || baseInfo.length < 5) {
						if (Logger.errorEnabled) {
							Logger.error(this.getClass(), "doCheckStatge  Illegal original base info!");
						}
						this.callback.onDrop(address);
						return false;
					}
					flags[2] = true;
			        break;
			    case -4: //0xfc
			        //获取真实出产时间
			        epcBuff = prop.getManufactureYear();
			        // A missing manufacture year is only logged; the flag is still set, and the
			        // default year is used further down.
			        if (epcBuff == null) {
			            if (Logger.errorEnabled) {
			                Logger.error(this.getClass(), "doCheckStatge  not found real manufacture year!");
			            }
			        }
					flags[3] = true;
			        break;
                case -3: //0xfd version
                    byte[] version = prop.getVersion();
                    if (version != null) {
                        slots = new String[6];
                        StringBuffer iver = new StringBuffer();

                        // Each byte becomes two lowercase hex digits, e.g. bytes 0x01, 0xA0 give
                        // "01a0", and fields are then cut from this string by offset.
                        for (int k = 0; k < version.length; k++) {
                            iver.append(String.format("%02x", version[k]));
                        }
                        String win = iver.toString();
                        // The field at offset 0 is parsed as hexadecimal into winFlag; a non-hex
                        // field throws NumberFormatException out of this method.
                        winFlag = Integer.parseInt(VersionFrameDecoder.extractVersionField(win, 0), 16);
                        slots[0] = VersionFrameDecoder.formatVersion(VersionFrameDecoder.extractVersionField(win, 1));
                        slots[1] = VersionFrameDecoder.formatVersion(VersionFrameDecoder.extractVersionField(win, 5));
                        slots[2] = VersionFrameDecoder.formatVersion(VersionFrameDecoder.extractVersionField(win, 9));
                        slots[3] = VersionFrameDecoder.formatVersion(VersionFrameDecoder.extractVersionField(win, 13));
                        slots[4] = VersionFrameDecoder.formatVersion(VersionFrameDecoder.extractVersionField(win, 13));
                        slots[5] = VersionFrameDecoder.formatVersion(VersionFrameDecoder.extractVersionField(win, 13));
                    }
                    // Set even when no version data came back, in which case slots stays null and
                    // the Appliance keeps its own flags and slots values.
                    flags[4] = true;
                    break;
				// 0xd6 is accepted without effect; any code not listed in this switch drops the
				// whole reply.
				case -42: //0xd6
					break;
				default:
					if (Logger.errorEnabled) {
						Logger.error(this.getClass(), "doCheckStatge  Get illegal property  code:" + prop.code);
					}
					this.callback.onDrop(address);
					return false;
			}
			
			
		}
		// All five properties must appear; a reply lacking any of them is dropped without being
		// counted against pendingCount.
		if (allTrue(flags)) {
			String deviceType = deviceTypeName(recvf.sourceObject);
			Appliance device = new Appliance();

			device.applianceType = deviceType;
			// sourceAddress is set here because stage 1 is reached only after firstStage sent at
			// least one request, which assigns it.
			device.groupId = sourceAddress.toString();
			device.deviceId = recvf.sourceObject.toString();
			device.modelCode = dc;
			if (baseInfo != null) {
				device.baseInfoCode = ApplianceHelper.byteToHex(baseInfo[4]);
			}

			// 未取得真实出产时间时使用默认值 0x07E1
			byte highByte = 7;
			// -31 is the signed byte form of 0xE1.
			byte lowByte = -31;
			// Bytes 1 and 2 of the manufacture data are used, so the buffer needs three or more
			// bytes to replace the default.
			if (epcBuff != null && epcBuff.length > 2) {
				highByte = epcBuff[1];
				lowByte = epcBuff[2];
			}
			device.manufactureYear = ApplianceHelper.combineBytesToDecimal(highByte, lowByte);
			if (slots != null) {
				device.flags = winFlag;
				device.slots = slots;
			}

			this.callback.onDevice(address, device);
			//all probed devices have answered: discovery of this node is complete
			pendingCount--;
			// Example: with two requests sent, pendingCount is 2; the first complete reply leaves
			// 1 and returns true, and the second brings it to 0, sets stage 2 and fires
			// onComplete.
			if (pendingCount == 0) {
				stage = 2;
				callback.onComplete(address);
				return false;
			} else {
				return true;
			}
		} else {
			this.callback.onDrop(address);
			return false;
		}
	}

	/**
	 * Handles the reply to the broadcast. Each listed object whose type
	 * ApplianceHelper.isAirConditionerOrCleaner accepts gets a 0x62 request for five properties and is
	 * counted in pendingCount. Returns true only when at least one request went out and the
	 * product code was valid.
	 */
	private boolean firstStage(Frame f) throws IOException {
		Frame sendf;
		SytalinFrame.FrameProperty prop = null;
		if (Logger.debugEnabled) {
			Logger.debug(this.getClass(), "udp doFirstStatge");
		}
		boolean[] flags = {false, false};

		//检查帧首部是否合格, 如果不合格不需要再发送(返回false)
		if (((f.sourceObject.classGroupCode == 0x0E) && (f.sourceObject.classCode == (byte)0xF0)) &&
				((f.destObject.classGroupCode == 0x05) && (f.destObject.classCode == (byte)0xFE))) {
			//处理功能代码(对响应接收到的数据帧进行处理) 0x72
			if (0x72 != f.service.code) {
				//本帧不需要再发送(返回false)
				return false;
			}

			String dc = "";
			//处理属性值(处理数据帧的属性值)
			int recvCount = propertyCount(f);
			// Properties are handled in arrival order, so requests for listed devices may already
			// have gone out before an empty product code later drops the reply.
			for (int i=0; i<recvCount; i++) {
				prop = f.properties[i];
				switch (prop.code) {
					case -42: //0xd6
						SytalinFrame.ObjectCode[] codes = prop.getObjectCodes();
						for (int j=0; j<codes.length; j++) {
							//获取子设备信息.
							String deviceType = deviceTypeName(codes[j]);
							// Only air conditioners and cleaners are probed; other listed devices
							// are skipped without a request.
							if (stage == 0 && ApplianceHelper.isAirConditionerOrCleaner(deviceType)) {
								sendf = new Frame((short)tid);
								this.sourceAddress = f.sourceObject;
								// The source is set to 0x05/0xFE, the same object the broadcast
								// reply had to be addressed to.
								sendf.setSourceObject((byte)0x05, (byte)0xFE, (byte)0x01);
								sendf.setDestObject(codes[j]);
								sendf.setService((byte)0x62); //0x62
								SytalinFrame.FrameProperty[] props = new SytalinFrame.FrameProperty[5];
								props[0] = sendf.makerCodeProperty();
								props[1] = sendf.productCodeProperty();
								props[2] = sendf.baseInfoProperty();
								props[3] = sendf.manufactureYearProperty();
								props[4] = sendf.versionProperty();
								sendf.setProperties(props);
								// 发送数据
								byte[] format = sendf.encode();
								// Requests go to the replying node's address on the adaptor port,
								// through the shared socket that also receives the answers.
								DatagramPacket dp = new DatagramPacket(format, format.length, this.address, LanSettings.adaptorUdpPort());

								for (int z = 0; z < sendRepeatCount; z++) {
									this.socket.send(dp);
									if (Logger.debugEnabled) {
										Logger.debug(this.getClass(), "doFirstStatge  send udp first_stage  send_packet:" + (z + 1));
									}
								}

								flags[0] = true;
								// Each request is counted once here, however many times it was
								// repeated on the wire.
								this.pendingCount++;
							}
						}
						break;
					case -116: //0x8c
						dc = prop.getDataString();
						if (dc == null || dc.length() == 0) {
							if(Logger.errorEnabled) {
								Logger.error(this.getClass(), "doFirstStatge  Adapter product code is null or empty!" + dc);
							}
							this.callback.onDrop(this.address);
							return false;
						}
						flags[1] = true;
						break;
					default:
						if (Logger.errorEnabled) {
							Logger.error(this.getClass(), "doFirstStatge  Get illegal property  code:" + prop.code);
						}
						this.callback.onDrop(this.address);
						return false;
				}
			}
			// Stage advances only if at least one request went out and a valid product code
			// arrived; otherwise stage stays 0, and the next reply from this address runs through
			// firstStage again, possibly sending more requests and raising pendingCount further.
			if (allTrue(flags)) {
				stage = 1;

				this.callback.onFirstStage(this.address, dc);
				//本帧需要再发送(返回true)
				return true;
			}
		}

		//本帧不需要再发送(返回false)
		return false;
	}

    /**
     * Uses the smaller of the declared count and the array length, so a frame claiming 6
     * properties but holding 5 is read as 5 and never indexed past its array; null properties
     * yield 0.
     */
    private int propertyCount(Frame frame) {
        if (frame.properties == null) {
            return 0;
        }
        return Math.min(frame.propertyCount, frame.properties.length);
    }

    /**
     * An empty array yields true.
     */
    private boolean allTrue(boolean[] flags) {
        for (boolean flag : flags) {
            if (!flag) {
                return false;
            }
        }
        return true;
    }

    //获取IP地址 
    public final InetAddress getAddress() {
        return address;
    }

    /**
     * Routes a frame by stage; once stage is 2, every frame returns false and is only logged.
     */
    public boolean handlePacket(Frame recvf) throws IOException {
    	boolean ret = false;
    	if (this.stage ==  0) {
        	ret = this.firstStage(recvf);
        } else if (this.stage ==  1) {
        	ret = this.checkStage(recvf);
        } else {
        	ret = false;
        	if (Logger.debugEnabled) {
        		Logger.debug(this.getClass(), "udp handlePacket  stage is complete");
        	}
        }
    	return ret;
    }

}
