/*
 * Receives UDP datagrams on a non-blocking NIO channel, checks their header and CRC, decrypts some
 * of them, and turns the JSON payload into broadcasts and database writes. The run loop only reads
 * datagrams and posts each one as a Message to proHandler, whose looper lives on PorgressThread,
 * which calls progress. Push commands are then passed to a two-thread executor that runs
 * progressPush. Repeated serials are dropped for one minute by keeping a delayed empty message per
 * serial on mHandler. The EXIT broadcast handled by mReceiver quits the processing looper; the
 * receive loop stops when AppGlobal.isExitApp is set or the selector throws.
 */
package com.zenlavex.lib.kepler.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.bo.MyMessage;
import com.zenlavex.lib.kepler.constant.AlarmType;
import com.zenlavex.lib.kepler.constant.Conf;
import com.zenlavex.lib.kepler.constant.Constant;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.constant.KLevel;
import com.zenlavex.lib.kepler.constant.MessageType;
import com.zenlavex.lib.kepler.constant.ReadStatus;
import com.zenlavex.lib.kepler.constant.TimeType;
import com.zenlavex.lib.kepler.core.AESCoder;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.dao.AlarmRecordDao;
import com.zenlavex.lib.kepler.dao.GasConcentrationDao;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.dao.MessageDao;
import com.zenlavex.lib.kepler.data.AppGlobal;
import com.zenlavex.lib.kepler.data.CoLevel;
import com.zenlavex.lib.kepler.data.GasLevel;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.data.KUpdateTime;
import com.zenlavex.lib.kepler.data.KeyCache;
import com.zenlavex.lib.kepler.data.LowBatteryLevel;
import com.zenlavex.lib.kepler.data.NotiCoLevel;
import com.zenlavex.lib.kepler.data.NotiGasLevel;
import com.zenlavex.lib.kepler.data.SessionIdCache;
import com.zenlavex.lib.kepler.exception.DecryptException;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class NioReceiveThread extends Thread {

	/**
	 * Number of executor threads that run PushTask, so up to two progressPush calls can run at the
	 * same time.
	 */
	private static final int POOL_SIZE = 2;
	/**
	 * 1 * 60 * 1000 = 60000 ms, the time during which a repeated Serial is ignored.
	 */
	private static final int TIME_SERIAL = 1 * 60 * 1000;
	/**
	 * Static, so the channel passed to the most recently built instance is the one run uses; if it
	 * is still null, run opens and binds its own.
	 */
	private static DatagramChannel sReceiveChannel = null;

	public static final String ME = "ReceiveThread";
	private String TAG = "NioReceiveThread";

	private ExecutorService mExecutorService = null;
	private Context mContext;

	private static DatagramSocket sServer;
	private AlarmRecordDao mAlarmRecordDao;
	private KeplerInfoDao mKeplerInfoDao;
	private GasConcentrationDao mGasConcentrationDao;
	/**
	 * Holds only the delayed per-serial markers used for duplicate detection; no message is ever
	 * handled.
	 */
	private Handler mHandler;
	private MessageDao mMessageDao;
	/**
	 * Assigned inside PorgressThread after Looper.prepare, so it is null for a short time after
	 * construction and again after exit; the receive loop reads no keys while it is null.
	 */
	private Handler proHandler;

	/**
	 * Sets up the executor, the exit receiver, the DAOs and mHandler, then starts the processing
	 * looper thread; the receive loop itself starts only when the caller calls start().
	 */
	public NioReceiveThread(Context context, DatagramChannel receiveChannel) {
		this.mContext = context;

		sReceiveChannel = receiveChannel;

		mExecutorService = Executors.newFixedThreadPool(POOL_SIZE);

		BroadcastUtil.recBroadcast(mReceiver, context, ME);

		mAlarmRecordDao = new AlarmRecordDao(context);
		mMessageDao = new MessageDao(context);


		initHandler();

		// proHandler is created asynchronously by this thread, so selected keys stay in the
		// selected set until it exists.
		new PorgressThread().start();

	}

	@Override
	public void run() {
		// Opens the selector and, if no channel was supplied, a channel bound to
		// Constant.SOCKET_PORT. Setup errors are only printed; if the selector is still null, the
		// first select throws and the loop breaks.
		LibLog.d(TAG, "start socket thread");

		Selector selector = null;
		try {
			selector = Selector.open();
			if (sReceiveChannel == null) {
				sReceiveChannel = DatagramChannel.open();
				// A channel must be non-blocking before it can be registered with a Selector, so a
				// supplied channel must already be in that mode.
				sReceiveChannel.configureBlocking(false);
				DatagramSocket socket = sReceiveChannel.socket();
				if (socket != null) {
					socket.setReuseAddress(true);
					socket.setBroadcast(true);
					socket.bind(new InetSocketAddress(Constant.SOCKET_PORT));
				}
			}
			if (sReceiveChannel != null) {
				sReceiveChannel.register(selector, SelectionKey.OP_READ);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		StringBuffer stringBuffer = new StringBuffer();
		// 5 * 1024 = 5120 bytes; DatagramChannel.receive silently drops the part of a larger
		// datagram that does not fit.
		byte[] bufferByte = new byte[5 * 1024];
		ByteBuffer buff = ByteBuffer.wrap(bufferByte);
		while (!AppGlobal.isExitApp) {
			try {
				// A timeout of 0 blocks until a channel is ready or the selector is woken, for
				// example by the interrupt() sent on exit; the loop then checks
				// AppGlobal.isExitApp again.
				int n = selector.select(0);
				if (n > 0) {
					Set setKey = selector.selectedKeys();
					Iterator ite = setKey.iterator();
					while (ite.hasNext() && proHandler != null) {
						SelectionKey key = (SelectionKey) ite.next();
						// Removes the key from the selected set so the same readiness is not
						// handled twice.
						ite.remove();
						if (key.isReadable()) {
							DatagramChannel channel = (DatagramChannel) key.channel();
							try {
								InetSocketAddress inetSocketAddress = (InetSocketAddress) channel.receive(buff);
								InetAddress address = inetSocketAddress.getAddress();
								// The sender address is passed along so progress can drop "qa"
								// packets sent from this device.
								String ip = address.getHostAddress().trim();
								// flip moves limit to the number of bytes received and position to
								// 0; a 120-byte datagram gives limit 120 and position 0.
								buff.flip();
								int len = buff.limit();
								if (len > 0) {
									byte[] originBuf = new byte[len];
									// With position 0, this copies all len bytes into originBuf
									// starting at index 0.
									buff.get(originBuf, buff.position(), buff.limit());
									LibLog.log(TAG, originBuf,true);
									// hand the datagram over to the processing thread
									Message msg = proHandler.obtainMessage();
									Bundle data = msg.getData();
									data.putString("ip", ip);
									data.putByteArray("buf", originBuf);
									msg.setData(data);
									proHandler.sendMessage(msg);
									stringBuffer.setLength(0);
								}
								// An empty datagram leaves the limit at 0 too, so the buffer is
								// cleared after every receive.
								buff.clear();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}


		}
		// Quitting the looper ends PorgressThread's Looper.loop and discards any datagrams still
		// queued.
		if (proHandler != null) {
			proHandler.getLooper().quit();
			proHandler = null;
		}

		LibLog.e(TAG, "Kepler socket is disconnect.");

	}

	private void progress(byte[] buf, String ip) {
		// Runs on PorgressThread for each datagram. It checks that the packet starts with "hd",
		// has a big enough length and has a matching CRC, decrypts "dk"/"pk" payloads, drops
		// repeated serials, then sends dk push commands to progressPush and other replies out as
		// broadcasts.
		if (buf == null || buf.length == 0) {
			LibLog.e(TAG, "progress()-buf is empty.");
			return;
		}
		LibLog.d(TAG, "progress(" + buf.length + ")-buf["
				+ StringUtil.bytes2HexString(buf) + "]");
		String head = StringUtil.bytesToString(buf, 2, 0);
		if (!"hd".equals(head)) {
			LibLog.e(TAG, "progress()-head is wrong[" + head + "]");
			return;
		}
		int length = StringUtil.byte2Int(buf, 2);
		String protocolType = null;
		// Both the declared length and the real buffer must reach HEAD_LENGTH; the payload is
		// everything after the header, whatever the declared length is.
		if (length < CmdManage.HEAD_LENGTH || buf.length < CmdManage.HEAD_LENGTH) {
			LibLog.e(TAG, "progress()-length is wrong.len[" + length + "]");
			return;
		}
		protocolType = StringUtil.bytesToString(buf, 2, 4);
		String crc = StringUtil.bytesToHexString(buf, 6, 4);
		String sessionId = StringUtil.bytesToString(buf, 32, 10);
		byte[] jsonBytes = Arrays.copyOfRange(buf, CmdManage.HEAD_LENGTH, buf.length);
		String json = new String(jsonBytes);
		// The CRC is computed over the payload as received, before any decryption, and compared
		// case-insensitively with the hex field from the header.
		String reCrc = AppTool.getCrc32(jsonBytes);
		LibLog.i(TAG, "progress()-protocolType[" + protocolType + "],crc:" + crc
				+ ",sessionId:" + sessionId + ",\nBefore decrypt-json:"
				+ StringUtil.bytes2HexString(jsonBytes) + ",jsonLen:" + jsonBytes.length
				+ ",allLen:" + length + ",ip:" + ip);
		if (crc == null || !crc.equalsIgnoreCase(reCrc)) {
			LibLog.e(TAG, "progress()-crc isn't equal.crc:" + crc + ",reCrc:"
					+ reCrc);
			return;
		}
		try {
			boolean needDecrypt = protocolType.equals("dk")
					|| protocolType.equals("pk");
			String keplerKey = KeyCache.getKey(mContext);
			// Without a cached key, only packets for which AppTool.isPk is true get through; all
			// others are dropped here.
			if (!AppTool.isPk(protocolType) && StringUtil.isEmpty(keplerKey)) {
				LibLog.w(TAG, "progress()-keplerKey is empty.");
				return;
			}
			if (needDecrypt) {
				try {
					jsonBytes = AESCoder
							.decrypt(jsonBytes, keplerKey, AppTool.isPk(protocolType));
				} catch (DecryptException e) {
					e.printStackTrace();
					return;
				}
				if (jsonBytes == null) {
					LibLog.e(TAG, "progress()-jsonBytes is null");
					return;
				}
				json = new String(jsonBytes);
				LibLog.i(TAG, "After decrypt-json[" + json + "]");
			}
			try {
				JSONObject jo = new JSONObject(json);
				int serial = jo.getInt("Serial");
				String cmd = jo.getString("Cmd");
				// A serial already recorded in the last minute is dropped unless the cmd is empty
				// or "qa". getString throws if Cmd is missing, and the catch below absorbs it.
				if(isProcessed(serial)&&!StringUtil.isEmpty(cmd)&&!cmd.equals("qa")){
					LibLog.e(TAG, "progress()-serial["+serial+"] has been processed.");
					return;
				}
				// After a 2 or 17 reply BaseControl logs in again and resends the same datagram,
				// whose reply comes back with the same Serial.
				int replyStatus = jo.optInt("Status");
				if (replyStatus != KError.NO_LOGIN && replyStatus != KError.SESSIONID_INVALID) {
					sendSerial(serial);
				}
				if (protocolType.equals("dk")) {
					// Push commands go to the executor so database work does not hold up the
					// processing looper; if the executor rejects the task, it runs inline on this
					// thread.
					if ("lb".equals(cmd) || "ca".equals(cmd)
							|| "cd".equals(cmd) || "cf".equals(cmd)) {
						try {
							mExecutorService.execute(new PushTask(cmd, json,
									crc));
						} catch (RejectedExecutionException e) {
							e.printStackTrace();
							progressPush(cmd, json, crc);
						}
						return;
					}
					// getInt throws if Status is missing; the JSONException catch then drops the
					// packet with no broadcast.
					int status = jo.getInt("Status");
					// uid is null for the hb and qd cmds
					String uid = null;
					if (!"hb".equals(cmd)&&!"qd".equals(cmd)) {
						uid = jo.getString("UID");
					}
					// An OFFLINE status for a known uid resets that device's stored update time.
					if (!StringUtil.isEmpty(uid) && status == KError.OFFLINE) {
						KUpdateTime.resetKeplerUpdateTime(mContext, uid);
					}
					// A successful "cl" marks the device online and stores the header's sessionId.
					if ("cl".equals(cmd) && status == KError.SUCCESS) {
						setOnline(uid);
						SessionIdCache.saveSessionId(mContext, sessionId);
					}
					String action = BroadcastUtil.getAction(uid, cmd);
					BroadcastUtil.sendBroadcast(mContext, action, crc, status,
							json, cmd);
				} else {
					// Replies on other protocol types are broadcast as SUCCESS unless the cmd is
					// "rk", which carries its own Status.
					int status = KError.SUCCESS;
					if ("rk".equals(cmd)) {
						// The session id is saved on a separate thread, so the broadcast below
						// does not wait for the save to finish.
						new Thread() {
							public void run() {
								SessionIdCache.saveSessionId(mContext,
										sessionId);
							};
						}.start();
						status = jo.getInt("Status");
					} else if ("qa".equals(cmd)) {
						// "qa" packets are dropped when they come from this device's own Wi-Fi
						// address or have no UID or a null one.
						if (isMineIp(mContext, ip)) {
							LibLog.e(TAG,
									"progress()-No progress.ips is equal.remoteIp:"
											+ ip);
							return;
						}
						if (!jo.has("UID") || jo.isNull("UID")) {
							LibLog.d(TAG,
									"progress()-Other app do qa operation.");
							return;
						}
					} 
					BroadcastUtil.sendBroadcast(mContext, BroadcastUtil
							.getAction(null, cmd), crc, status, json, cmd);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the commands pushed to the app (ca, lb, cd, cf).
	 */
	private void progressPush(String cmd, String json, String crc) {
		// Runs either on an executor thread or inline on the processing thread. Each branch parses
		// the JSON and marks the uid online before anything else; a missing field throws
		// JSONException, which ends that branch with no broadcast.
		LibLog.d(TAG, "progressPush()-cmd:" + cmd + ",json:" + json);
		JSONObject jo;
		if ("ca".equals(cmd)) {
			try {
				jo = new JSONObject(json);
				String uid = jo.getString("UID");
				setOnline(uid);
				int gasValue = jo.getInt("GASValue");
				int gasLevel = jo.getInt("GASLevel");
				int coValue = jo.getInt("COValue");
				int coLevel = jo.getInt("COLevel");
				int time = jo.getInt("Time");

				GasConcentration gasConcentration = new GasConcentration();
				gasConcentration.setUid(uid);
				gasConcentration.setCoValue(coValue);
				gasConcentration.setCoLevel(coLevel);
				gasConcentration.setGasValue(gasValue);
				gasConcentration.setGasLevel(gasLevel);
				gasConcentration.setTime(time);
				gasConcentration.setTimeType(TimeType.LATEST);
				if(mGasConcentrationDao==null){
					mGasConcentrationDao = new GasConcentrationDao(mContext);
				}
				mGasConcentrationDao.setLatestGasConcentration(gasConcentration);
				// An alarm record is written for every packet above NORMAL, but a message only
				// when the level differs from the stored one. A repeated high reading therefore
				// adds records but not messages.
				boolean isCoLevelChanged = coLevel != CoLevel.getCoLevel(
								mContext, uid);
								if (coLevel > KLevel.NORMAL) {
									AlarmRecord alarmRecord = new AlarmRecord();
									alarmRecord.setUid(uid);
									alarmRecord.setLevel(coLevel);
									alarmRecord.setValue(coValue);
									alarmRecord.setPush(1);
									alarmRecord.setTime(time);
									alarmRecord.setRead(ReadStatus.NOT_READ);
									alarmRecord.setType(AlarmType.CO);
									mAlarmRecordDao.insAlarmRecord(alarmRecord);
									MyMessage message = new MyMessage();
									message.setUid(uid);
									message.setTime(time);
									message.setRead(ReadStatus.NOT_READ);
									message
											.setMessageType(MessageType.CO);
									message.setValue(coValue);
									message.setLevel(coLevel);
									if (isCoLevelChanged) {
										mMessageDao.insMessage(message);
									}
									// When the level has also changed, the broadcast below fires
									// too, so the same packet can be broadcast twice.
									BroadcastUtil.sendBroadcast(mContext,
											BroadcastUtil.getAction(null, cmd), crc, 0,
											json, cmd);
								} else {
									// At or below NORMAL, only the notification level is stored.
									NotiCoLevel.setNotiCoLevel(mContext, uid, coLevel);
								}
				// The stored level is updated only after the comparison above, so the next packet
				// is compared against this one.
				if (isCoLevelChanged) {
					CoLevel.setCoLevel(mContext, uid, coLevel);
					BroadcastUtil.sendBroadcast(mContext,
							BroadcastUtil.getAction(null, cmd), crc, 0, json, cmd);
				}

				boolean isGasLevelChanged = gasLevel != GasLevel.getGasLevel(
						mContext, uid);
				if (gasLevel > KLevel.NORMAL) {
					AlarmRecord alarmRecord = new AlarmRecord();
					alarmRecord.setUid(uid);
					alarmRecord.setLevel(gasLevel);
					alarmRecord.setValue(gasValue);
					alarmRecord.setPush(1);
					alarmRecord.setTime(time);
					alarmRecord.setRead(ReadStatus.NOT_READ);
					alarmRecord.setType(AlarmType.GAS);
					mAlarmRecordDao.insAlarmRecord(alarmRecord);
					MyMessage message = new MyMessage();
					message.setUid(uid);
					message.setTime(time);
					message.setRead(ReadStatus.NOT_READ);
					message.setMessageType(MessageType.GAS);
					message.setValue(gasValue);
					message.setLevel(gasLevel);
					if (isGasLevelChanged) {
						mMessageDao.insMessage(message);
					}
				}else{
					NotiGasLevel.setNotiGasLevel(mContext, uid, gasLevel);
				}
				// The gas branch broadcasts once for every "ca" packet, whatever the gas level is.
				BroadcastUtil.sendBroadcast(mContext,
						BroadcastUtil.getAction(null, cmd), crc, 0, json, cmd);
				if (isGasLevelChanged) {
					GasLevel.setGasLevel(mContext, uid, gasLevel);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("lb".equals(cmd)) {
			try {
				jo = new JSONObject(json);
				String uid = jo.getString("UID");
				setOnline(uid);
				String power = jo.getString("Power");
				int time = jo.getInt("Time");
				// A number without "%" is parsed and then stored with "%" added, so "15" becomes
				// "15%"; a value that already has "%" is stored unchanged, and a value that fails
				// to parse still gets "%" added.
				if (!StringUtil.isEmpty(power) && power.indexOf("%") < 0) {
					try {
						int powerValue = Integer.valueOf(power);
						int value = LowBatteryLevel.getBatteryLevel(mContext, uid);
						// Below Conf.BATTERY_ALARM an alarm record is always written, but a
						// message and broadcast only on the change from BATTERY_HIGH to
						// BATTERY_LOW.
						if (powerValue < Conf.BATTERY_ALARM) {
							AlarmRecord alarmRecord = new AlarmRecord();
							alarmRecord.setUid(uid);
							alarmRecord.setLevel(-1);
							alarmRecord.setValue(powerValue);
							alarmRecord.setPush(1);
							alarmRecord.setTime(time);
							alarmRecord.setRead(ReadStatus.NOT_READ);
							alarmRecord.setType(AlarmType.BATTERY);
							mAlarmRecordDao.insAlarmRecord(alarmRecord);
							MyMessage message = new MyMessage();
							message.setUid(uid);
							message.setTime(time);
							message.setRead(ReadStatus.NOT_READ);
							message
									.setMessageType(MessageType.BATTERY);
							message.setValue(powerValue);
							message.setLevel(powerValue);
							if (value == LowBatteryLevel.BATTERY_HIGH) {
								LowBatteryLevel.setBatteryLevel(mContext, uid, LowBatteryLevel.BATTERY_LOW);
								mMessageDao.insMessage(message);
								BroadcastUtil.sendBroadcast(mContext, BroadcastUtil
										.getAction(null, cmd), crc, 0, json, cmd);
							}
						} else {
							// At or above the threshold, a broadcast goes out only when recovering
							// from BATTERY_LOW; the state is then set to BATTERY_HIGH.
							if (value == LowBatteryLevel.BATTERY_LOW) {
								BroadcastUtil.sendBroadcast(mContext, BroadcastUtil
										.getAction(null, cmd), crc, 0, json, cmd);
							}
							LowBatteryLevel.setBatteryLevel(mContext, uid, LowBatteryLevel.BATTERY_HIGH);
						}
					} catch (NumberFormatException e) {
						// ignore
					}
					power = power + "%";
				}
				LibLog.d(TAG, "onReceive()-uid:" + uid + ",power:" + power
						+ ",time:" + time);

				if (mKeplerInfoDao == null) {
					mKeplerInfoDao = new KeplerInfoDao(mContext);
				}
				mKeplerInfoDao.updBattary(uid, power, time);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if("cd".equals(cmd)||"cf".equals(cmd)){
			try {
				jo = new JSONObject(json);
				String uid = jo.getString("UID");
				setOnline(uid);
				int startTime = jo.getInt("Starttime");
				int duration = jo.getInt("Duration");
				if("cf".equals(cmd)){
					MyMessage message = new MyMessage();
					message.setUid(uid);
					// "cf" messages are stamped with the current time in seconds; Starttime goes
					// into value and Duration into level.
					message.setTime(System.currentTimeMillis()/1000);
					message.setRead(ReadStatus.NOT_READ);
					message.setMessageType(MessageType.COUNTDOWN);
					message.setValue(startTime);
					message.setLevel(duration);
					mMessageDao.insMessage(message);
				}
				LibLog.d(TAG, "progressPush()-uid:" + uid + ",startTime:"
						+ startTime + ",duration:" + duration);
				// "cf" is broadcast under the "cd" action, so "cd" listeners get both commands.
				cmd = adjustCmd(cmd);
				BroadcastUtil.sendBroadcast(mContext, BroadcastUtil
						.getAction(null, cmd), crc, 0, json, cmd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String adjustCmd(String cmd){
		// Maps "cf" to "cd" and returns any other cmd unchanged.
		if("cf".equals(cmd)){
			cmd="cd";
		}
		return cmd;
	}

	private void setOnline(String uid) {
		// Called for every push and for a successful "cl": it stamps the update time, broadcasts
		// an "online" intent with the uid, and records KOnline.
		LibLog.i(TAG, "setOnline()-set "+uid+" online.");
		KUpdateTime.setKeplerUpdateTime(mContext, uid);
		Intent intent = new Intent("online");
		intent.putExtra("uid", uid);
		BroadcastUtil.sendBroadcast(mContext, intent);
		KOnline.setOnline(mContext, uid);
	}

	private boolean isMineIp(Context context, String remoteIp) {
		// Compares the sender with this device's current Wi-Fi IPv4 address, converted to dotted
		// form by intToIp.
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String myIp = intToIp(ipAddress);
		return myIp != null && myIp.equals(remoteIp);
	}

	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
				+ ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	/**
	 * Registered in the constructor under ME. Only flag Constant.EXIT does anything; a missing
	 * flag reads as -1 and is ignored. On exit it unregisters itself, interrupts the receive
	 * thread, closes sServer if it is set, and quits the processing looper.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int flag = intent.getIntExtra("flag", -1);
			switch (flag) {
			case Constant.EXIT:
				LibLog.e(TAG, "onReceive()-exit app");
				BroadcastUtil
						.unregisterBroadcast(mReceiver, context);
				try {
					interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (sServer != null) {
					try {
						sServer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						sServer.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					sServer = null;
				}
				try {
					if (proHandler != null) {
						Looper looper = proHandler.getLooper();
						looper.quit();
						// Clears anything still pending on proHandler before it is set to null, so
						// no datagram is handled after exit.
						proHandler.removeCallbacksAndMessages(null);
						proHandler = null;
					}
				} catch (Exception e) {
				}
				break;

			default:
				break;
			}
		}
	};
	
	private class PorgressThread extends Thread {
		/**
		 * Prepares a looper on this thread, binds proHandler to it, and handles queued datagrams
		 * in order until the looper is quit.
		 */
		public void run() {
			Looper.prepare();
			proHandler = new Handler() {
				public void handleMessage(Message msg) {
					Bundle data = msg.getData();
					byte[] buf = data.getByteArray("buf");
					String ip = data.getString("ip");
					progress(buf, ip);
				};
			};
			Looper.loop();
		};
	}

	private class PushTask implements Runnable {

		private String cmd;
		private String json;
		private String crc;

		public PushTask(String cmd, String json, String crc) {
			this.cmd = cmd;
			this.json = json;
			this.crc = crc;
		}

		@Override
		public void run() {
			progressPush(cmd, json, crc);
		}
	}
	
	// remembers the serial for TIME_SERIAL ms so duplicate packets are ignored
	private void sendSerial(int serial) {
		
			// The serial is used as the message's what value; hasMessages(serial) stays true until
			// it is delivered. Serial 42 recorded at t=0 blocks copies until t=60 s.
			mHandler.sendEmptyMessageDelayed(serial,TIME_SERIAL);
	}
	
	private void initHandler(){
			// Handler() binds to the looper of the thread that runs the constructor, so that
			// thread must have a looper.
			mHandler= new Handler();
	}
	
	private boolean isProcessed(int serial){
		// True while a marker for this serial is still waiting in mHandler's queue.
		return mHandler!=null&&mHandler.hasMessages(serial);
	}
}
