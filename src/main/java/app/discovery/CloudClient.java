package app.discovery;

import app.sytalin.HttpApiClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.welrirel.hms.smartlink.AppModel;

import smartlink.appliance.Appliance;
import smartlink.appliance.Logger;

public class CloudClient implements DetectListener {
	protected byte sendBuffer[] = new byte[128];

	/** 接続先アドレス */
	protected InetAddress serverAddress;
	/** 接続先ポート */
	protected int serverPort;
	/** 機器名 */
	protected String deviceName;

	private static String cryptKey;

	/** Result of the adaptor's last cloud registration (0: registered). */
	private int status = 0;

	/** 機器から結果を受け取るときのリスナー.
	 */
	protected DetectListener handler;

	protected ArrayList listeners;

	/**
	 * コンストラクタ
	 */
	public CloudClient(InetAddress server_address, int server_port, String deviceName, DetectListener handler) {
		this.serverAddress = server_address;
		this.serverPort = server_port;
		this.deviceName = deviceName;
		this.handler = handler;
		listeners = new ArrayList();
		if (HttpApiClient.baseUrl.equals("https://cloud.vendor.example/")) {
			cryptKey = "535d0d560600075a0d510155030a5e07570f0b0a0f54025356550252520b00005d0458080" +
			"90c030052505354075704530707000001015651075602500402543d";
		} else {
			cryptKey = "555c0d560600075a0b570155030a5d04570f0b0a0f54025356550252520b00005d0458080" +
			"90c03005250535407530457070700000101565103520250040c5a3d";
		}
	}

	/** 16進数のバイト列を、byte[]に変換する.
	 * 
	 * @param hex 16進数バイト列
	 * @return byte[]
	 */
	private static byte[] hexToBytes(String hex) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < hex.length(); i += 2)
			baos.write(Integer.parseInt(hex.substring(i, i + 2), 16));
		return baos.toByteArray();
	}

	/** 内部計算HMAC-SHA256用
	 *
	 * key_hex の後ろに out を連結して HMAC を計算する.
	 */
	private byte[] signWith(byte[] out, byte[] key_hex){
		byte new_value[] = new byte[key_hex.length + out.length];
		System.arraycopy(key_hex, 0, new_value, 0, key_hex.length);
		System.arraycopy(out, 0, new_value, key_hex.length, out.length);
		return computeHmac(new_value, 0, new_value.length);
	}

	/** 　内部計算用ダブルチェック
	 *
	 * ソケットから計算結果を送ってくるため,
	 * 受け取ったランダム値をMD5でハッシュ化し、送ってきた値と比較する.
	 *
	 * @param socket ソケット
	 * @param random_number ランダム値を格納する(データの先頭16byte)
	 * @return 0以外はエラー
	 */
	private int checkRandomNumber(Socket socket, byte[] random_number) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// 乱数取得コマンド : 8byte *0*
		byte[] request = new String("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000").getBytes();
		if (Logger.debugEnabled) Logger.debug(getClass(), "Send requestRandom");
		out.write(request, 0, request.length);
		out.flush();

		byte[] buffer = new byte[32];
		in.read(buffer, 0, buffer.length);

		if (Logger.debugEnabled) Logger.debug(getClass(), "Receive requestRandom");
		System.arraycopy(buffer, 0, random_number, 0, 16);
		// 　ランダム値検証
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] hash_code = messageDigest.digest(random_number);
			for (int i=0; i<16; i++) {
				if (hash_code[i] != buffer[i+16]) {
					// サーバーのRandom値と検証結果が異なるため、エラー
					if (Logger.errorEnabled) Logger.error(getClass(), "missmatch Random Number");
					return -1;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	@Override
	public void onDetectFailed(int code) {
	}

	public void addListener(Appliance appliance) {
		listeners.add(appliance);
	}

	/** 機器とTCPソケットでローカル接続し、リンク解除を要求する.
	 *
	 * @return 実行失敗でないときは、機器からの応答コードを返す.
	 */
	public int clearLinkInfo(){
		if (Logger.debugEnabled) Logger.debug(getClass(), "クラウドとのリンク情報消去.");
		
		Socket socket = null;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(serverAddress, serverPort), 5000);
			socket.setSoTimeout(5000);

			byte[] ran_num = new byte[16];
			int ret = checkRandomNumber(socket, ran_num);
			if (ret != 0) {
				return -1;
			}
			if (Logger.debugEnabled) Logger.debug(getClass(), "Check random number -> OK! ");
			// サーバーから乱数取得成功

			socket.setSoTimeout(40000);
			buildCommand(5, ran_num );
			DataOutputStream cs_out = new DataOutputStream(socket.getOutputStream());
			DataInputStream cs_in = new DataInputStream( socket.getInputStream());
			int send_size = (sendBuffer[0] << 8) + (sendBuffer[1] & 0xff);
			
			if (Logger.debugEnabled) Logger.debug(getClass(), "Send command Clear Link Info");
			cs_out.write(sendBuffer, 0, send_size); // send
			cs_out.flush();

			byte[] data = new byte[40];
			int data_size = cs_in.read(data, 0, 40 ); // 受信
			if (Logger.debugEnabled) Logger.debug(getClass(), "Receive command Clear Link Info");
			
			if (Logger.traceEnabled)
				Logger.verbose(getClass(),String.format("doClearLinkInfo:%x", (short)((data[36] << 8) | data[37])));
			// 受信データの数式チェック
			boolean res = verifyResponse(data, data_size, ran_num);
			if (res) {
				// 数式チェック合格
				// ステータスコードが0x8fffなら、大きな正数へ変換
				if (data[34] == (byte) 0x8f && data[35] == (byte) 0xff ) {
					return (short)((data[38] << 8) | data[39]) + 0x10000;
				} else {
					// 通常のレスポンスコードを返す
					short ret_value = (short)((data[36] << 8) | ((short)data[37] & 0xff));
					if (Logger.debugEnabled) Logger.debug(getClass(), String.format("ret_value:%d", ret_value));
					return ret_value;
				}
			} else {
				return -1;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return -2;
		} catch (SocketException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 受信データの数式チェック.
	 *
	 * @param data 受信データ(全体)
	 * @param totalSize 受信データ長
	 * @param random_number 比較するランダム値
	 * @return 数式合致ならtrue, 異なるならfalse.
	 */
	protected boolean verifyResponse(byte[] data, int totalSize, byte[] random_number) {
		int payloadSize;
		if (totalSize < 36) {
			if (Logger.errorEnabled) Logger.error(getClass(), "too short result! size=" + totalSize);
			return false;
		}
		// 先頭2byteはデータ全体の長さ
		payloadSize = (data[0] << 8 ) + (data[1] & 0xff );
		if( payloadSize < 36 || payloadSize > data.length ) {
			if (Logger.errorEnabled) Logger.error(getClass(), "irregal data size! size=" + payloadSize);
			return false;
		}
			
		// ペイロードのハッシュ計算のためデータ部分のセグメントを取り出す.
		byte[] hash_data = new byte[payloadSize - 34]; //=byte[34 .. last]
		System.arraycopy( data, 34, hash_data, 0, hash_data.length);
		// ハッシュを取得する.
		byte[] hash = signWith(hash_data, random_number);
		for( int i=0;i<hash.length;i++ ) {
			if( hash[i] != data[i+2] ) {
				if (Logger.errorEnabled) Logger. error(getClass(), "<<irregal result!>>");
				return false;
			}
		}
		return true;
	}


	/**
	 * LEDフラッシュ実行
	 */
	public int flashLed(){
		if (Logger.debugEnabled) Logger.debug(getClass(), "LEDを点滅させる.");
		Socket socket = null;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(serverAddress, serverPort), 5000);
			socket.setSoTimeout(5000);

			byte[] ran_num = new byte[16];
			int ret = checkRandomNumber(socket, ran_num);
			if (ret != 0) {
				return -1;
			}
			if (Logger.debugEnabled) Logger.debug(getClass(), "Check random number -> OK! ");
			// サーバーから乱数取得成功

			socket.setSoTimeout(3000);
			buildCommand(4, ran_num );
			DataOutputStream cs_out = new DataOutputStream(socket.getOutputStream());
			DataInputStream cs_in = new DataInputStream( socket.getInputStream());
			int send_size = (sendBuffer[0] << 8) + (sendBuffer[1] & 0xff);
			
			if (Logger.debugEnabled) Logger.debug(getClass(), "Send command LED");
			cs_out.write(sendBuffer, 0, send_size); // send
			cs_out.flush();

			byte[] data = new byte[40];
			int data_size = cs_in.read(data, 0, 40 ); // 受信
			if (Logger.debugEnabled) Logger.debug(getClass(), "Receive command LED");
			
			if (Logger.traceEnabled)
				Logger.verbose(getClass(),String.format("doFlashLed:%x", (short)((data[36] << 8) | data[37])));
			// 受信データの数式チェック
			boolean res = verifyResponse(data, data_size, ran_num);
			if (res) {
				// 数式チェック合格
				// ステータスコードが0x8fffなら、大きな正数へ変換
				if (data[34] == (byte) 0x8f && data[35] == (byte) 0xff ) {
					return (short)((data[38] << 8) | data[39]) + 0x10000;
				} else {
					// 通常のレスポンスコードを返す
					short ret_value = (short)((data[36] << 8) | ((short)data[37] & 0xff));
					if (Logger.debugEnabled) Logger.debug(getClass(), String.format("ret_value:%d", ret_value));
					return ret_value;
				}
			} else {
				return -1;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return -2;
		} catch (SocketException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 家電アダプタ情報取得を実行する.
	 *
	 * @param info 取得した情報を格納するバッファ
	 * @return 0 全て正常, プラスの値はステータスコード, マイナスはエラー
	 */
	public int getDeviceInfo(DeviceInfo info) {
		// 値を引数経由でもどす
		if (Logger.debugEnabled) Logger.debug(getClass(), "家電アダプタ情報取得");
		Socket socket = null;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(serverAddress, serverPort), 5000);
			socket.setSoTimeout(5000);

			byte[] ran_num = new byte[16];
			int ret = checkRandomNumber(socket, ran_num);
			if (ret != 0) {
				return -1;
			}
			if (Logger.debugEnabled) Logger.debug(getClass(), "Check random number -> OK! ");

			socket.setSoTimeout(10000);
			buildCommand(1, ran_num);
			DataOutputStream cs_out = new DataOutputStream(socket.getOutputStream());
			DataInputStream cs_in = new DataInputStream( socket.getInputStream());
			int send_size = (sendBuffer[0] << 8) + (sendBuffer[1] & 0xff);
			
			if (Logger.debugEnabled) Logger.debug(getClass(), "Send command get_info");
			cs_out.write(sendBuffer, 0, send_size); // send
			cs_out.flush();

			byte[] data = new byte[42+info.cloudKey.length + info.macAddr.length+1+4];
			int data_size = cs_in.read(data, 0, data.length ); // 受信
			while (data_size > 0 && data_size < data.length
					&& (data_size < 2 || data_size < ((data[0] << 8) + (data[1] & 0xff)))) {
				int n = cs_in.read(data, data_size, data.length - data_size);
				if (n < 0) break;
				data_size += n;
			}
			
			if (Logger.debugEnabled) Logger.debug(getClass(), "Receive command get_info");
			// 受信データの数式チェック
			boolean res = verifyResponse(data, data_size, ran_num);
			if (res) {
				// 数式チェック合格
				// ステータスコードが0x8fffなら、大きな正数へ変換
				if (data[34] == (byte) 0x8f && data[35] == (byte) 0xff ) {
					if (Logger.errorEnabled) Logger.error(getClass(), "get error res");
					return (short)( (data[38] << 8) | data[39]) + 0x10000;
				} else {
					// 各項目取り出し
					info.version =  String.valueOf((int)(data[36] & 0xff))
						+ "." + String.valueOf((int)(data[37] & 0xff))
						+ "." + String.valueOf((int) (((data[38] & 0xff) << 8)  + (data[39] & 0xff)) );

					info.flags = (short)( (data[40] << 8) + ((short)data[41] & 0xff));
					// クラウドキー
					System.arraycopy( data, 42, info.cloudKey, 0, info. cloudKey.length);
					// MACアドレス
					System.arraycopy(data, 42+info.cloudKey.length, info.macAddr, 0, info.macAddr.length);

					if (Logger.traceEnabled) Logger.verbose(getClass(), String.format("ret_value  version:%s, flags:%d", info.version, info.flags));
					if (Logger.traceEnabled)Logger.verbose(getClass(), "[cloudKey, macAddr]");
					if (Logger.dumpEnabled) Logger.traceBytes(getClass(), info.cloudKey);
					if (Logger.dumpEnabled) Logger.traceBytes(getClass(), info.macAddr);

					return 0;
				}
			} else {
				return -1;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return -2;
		} catch (SocketException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * サーバー登録実行
	 */
	public int  registerOnServer(){
		if (Logger.debugEnabled) Logger.debug(getClass(), "クラウドサーバへの登録");
		Socket  socket = null;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(serverAddress, serverPort), 5000);
			socket.setSoTimeout(5000);

			byte[] ran_num = new byte[16];
			int ret = checkRandomNumber(socket, ran_num);
			if (ret != 0) {
				return -1;
			}
			if (Logger.debugEnabled) Logger.debug(getClass(), "Check random number -> OK! ");
			// サーバーから乱数取得成功

			socket.setSoTimeout(30000);
			buildCommand(2, ran_num );
			DataOutputStream cs_out = new DataOutputStream(socket.getOutputStream());
			DataInputStream cs_in = new DataInputStream( socket.getInputStream());
			int send_size = (sendBuffer[0] << 8) + (sendBuffer[1] & 0xff);
			
			if (Logger.debugEnabled) Logger.debug(getClass(), "Send command register_on_server");
			cs_out.write( sendBuffer, 0, send_size ); // send
			cs_out.flush();

			byte[] data = new byte[40];
			int data_size = cs_in.read( data, 0, 40); // 受信
			
			if (Logger.debugEnabled) Logger.debug(getClass(), "Receive command register_on_server");
			// 受信データの数式チェック
			boolean res = verifyResponse(data, data_size, ran_num);
			if (res) {
				// 数式チェック合格
				// ステータスコードが0x8fffなら、大きな正数へ変換
				if (data[34] == (byte) 0x8f && data[35] == (byte) 0xff ) {
					return (short)((data[38] << 8) | data[39]) + 0x10000;
				} else {
					// 通常のレスポンスコードを返す
					short ret_value = (short)((data[36] << 8) | ((short)data[37] & 0xff));
					if (Logger.debugEnabled) Logger.debug(getClass(), String.format("ret_value:%d", ret_value));
					status = ret_value;
					return ret_value;
				}
			} else {
				return -1;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return -2;
		} catch (SocketException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * ファームウェアアップデート実行
	 */
	public int updateFirmware(){
		if (Logger.debugEnabled) Logger.debug(getClass(), "ファームウェアアップデートコマンド実行");
		Socket  socket = null;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(serverAddress, serverPort), 5000);
			socket.setSoTimeout(5000);

			byte[] ran_num = new byte[16];
			int ret = checkRandomNumber(socket, ran_num);
			if (ret != 0) {
				return -1;
			}
			if (Logger.debugEnabled) Logger.debug(getClass(), "Check random number -> OK! ");
			// サーバーから乱数取得成功

			socket.setSoTimeout(130000);
			buildCommand(3, ran_num );
			DataOutputStream cs_out = new DataOutputStream(socket.getOutputStream());
			DataInputStream cs_in = new DataInputStream( socket.getInputStream());
			int send_size = (sendBuffer[0] << 8) + (sendBuffer[1] & 0xff);
			
			if (Logger.debugEnabled) Logger.debug(getClass(), "Send command update_firmware");
			cs_out.write( sendBuffer, 0, send_size ); // send
			cs_out.flush();

			byte[] data = new byte[40];
			int data_size = cs_in.read( data, 0, 40); // 受信
			
			if (Logger.debugEnabled) Logger.debug(getClass(), "Receive command update_firmware");
			// 受信データの数式チェック
			boolean res = verifyResponse(data, data_size, ran_num);
			if (res) {
				// 数式チェック合格
				// ステータスコードが0x8fffなら、大きな正数へ変換
				if (data[34] == (byte) 0x8f && data[35] == (byte) 0xff ) {
					if (Logger.errorEnabled) Logger.error(getClass(), "get error res");
					return (short)((data[38]<< 8) | data[39]) + 0x10000;
				} else {
					// 通常のレスポンスコードを返す
					short ret_value = (short)((data[36] << 8) | ((short)data[37] & 0xff));
					if (Logger.debugEnabled) Logger.debug(getClass(), String.format("ret_value:%d", ret_value));
					return ret_value;
				}
			} else {
				return -1;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return -2;
		} catch (SocketException e) {
			e.printStackTrace();
			return -3;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getStatus() {
		return status;
	}

	/** HMAC-SHA256で計算を実行.
	 * 
	 * @param data データ
	 * @param offset 開始位置
	 * @param size 演算対象サイズ
	 * @return 計算結果
	 */
	protected byte[] computeHmac(byte[] data, int offset, int size) {
		Mac mac;
		try {
			mac = Mac.getInstance("HmacSHA256");
			String key_hex = AppModel.getInstance().decodeWithCaret(cryptKey);
			mac.init(new SecretKeySpec(hexToBytes(key_hex), "HmacSHA256"));
			mac.update(data, offset, size);
			return mac.doFinal();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 送信データを作成.
	 * @param command 0: コード1, 1: 家電アダプタ情報取得, 2: サーバへの登録, 3: ファームウェアアップデート, 4: LED点滅, 5: リンク情報の消去
	 * @param ran_num リクエストする乱数を与える.
	 */
	protected void buildCommand(int command, byte[] ran_num) {
		switch (command) {
		case 0:
			sendBuffer[0] = 0;
			sendBuffer[1] = 36;
			sendBuffer[34] = 0;
			sendBuffer[35] = 1;
			break;
		case 1:
			sendBuffer[0] = 0;
			sendBuffer[1] = 36;
			sendBuffer[34] = 0;
			sendBuffer[35] = 2;
			break;
		case 2:
			sendBuffer[0] = 0;
			sendBuffer[1] = 36;
			sendBuffer[34] = 0;
			sendBuffer[35] = 3;
			break;
		case 3:
			sendBuffer[0] = 0;
			sendBuffer[1] = 36;
			sendBuffer[34] = 0;
			sendBuffer[35] = 4;
			break;
		case 4:
			sendBuffer[0] = 0;
			sendBuffer[1] = 36;
			sendBuffer[34] = 0;
			sendBuffer[35] = 5;
			break;
		case 5:
			sendBuffer[0] = 0;
			sendBuffer[1] = 36;
			sendBuffer[34] = 0;
			sendBuffer[35] = 8;
			break;
		}

		byte hash_data[] = new byte[2];
		hash_data[0] = sendBuffer[34];
		hash_data[1] = sendBuffer[35];
		byte hash[] = signWith(hash_data, ran_num);
		System.arraycopy(hash, 0, sendBuffer, 2, hash.length);
		return;
	}

	public static class DeviceInfo {
		public String  version = "";
		public short flags = 0;
		public byte cloudKey[] = new byte[256];
		public byte macAddr[] = new byte[6];
	};

	@Override
	public void onDetectFinished() {
	}

	@Override
	public void onDetect(Appliance appliance) {
		appliance.succeededData = this;
		handler.onDetect(appliance);
	}
}
