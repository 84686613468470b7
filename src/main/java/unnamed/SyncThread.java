/*
 * Runs a background network loop that sends queued RecordReader packets to the game server over
 * HTTP POST and passes each reply to PacketSender.handlePacket. Other code calls enqueue() to add
 * packets and wake the loop, which bundles several small packets into one before sending. Each
 * send is tried at most twice. When the queue is empty and polling is on, the loop sends a
 * standing request packet instead. The same thread also runs the card-recharge text fetch when
 * CardRechargeForm.requestSent is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class SyncThread extends Thread
	implements Runnable
{

	public SyncThread()
	{
	}

	/**
	 * Builds the standing poll packet: item id 2, the given value, an empty body and type 0.
	 */
	public static void newRequest(int i)
	{
		g_requestPacket = new RecordReader();
		g_requestPacket.itemId = 2;
		g_requestPacket.value = i;
		g_requestPacket.count = 0;
		g_requestPacket.type = 0;
	}

	/**
	 * Returns true only when the server answers 200 and the reply is read without an exception; a
	 * non-200 code or any exception jumps out of the labelled block to incrementCounters and
	 * returns false, and the finally block closes the connection in both cases.
	 */
	private static boolean sendPacket(RecordReader recordreader)
	{
		g_connection = null;
		send:
		{
			try
			{
				// With NetConfig.online false the server URL is opened directly; otherwise the
				// fixed proxy is opened and the real host goes in the x-online-host header.
				if (!NetConfig.online)
				{
					g_connection = (HttpConnection)Connector.open(NetConfig.serverUrl, 3, true);
				} else
				{
					g_connection = (HttpConnection)Connector.open("http://10.0.0.172:80", 3, true);
					g_connection.setRequestProperty("x-online-host", NetConfig.serverUrl.substring(7));
				}
				g_connection.setRequestMethod("POST");
				g_connection.setRequestProperty("host", NetConfig.serverUrl.substring(7));
				g_connection.setRequestProperty("accept", "application/octet-stream");
				g_connection.setRequestProperty("Content-Type", "application/octet-stream");
				g_connection.setRequestProperty("Content-Length", (new StringBuffer()).append(recordreader.count).toString());
				g_connection.setRequestProperty("accept-charset", "iso-8859-1, utf-8");
				g_connection.setRequestProperty("accept-language", "zh-ch, zh, zh-cn, en");
				DataOutputStream dataoutputstream = ((OutputConnection)g_connection).openDataOutputStream();
				writePacket(dataoutputstream, recordreader);
				dataoutputstream.close();
				int i = g_connection.getResponseCode();
				if (i != 200)
				{
					break send;
				}
				DataInputStream datainputstream = ((InputConnection)g_connection).openDataInputStream();
				RecordReader recordreader1 = new RecordReader();
				readPacket(datainputstream, recordreader1);
				datainputstream.close();
				// An item id of -1 marks a reply with nothing to dispatch.
				if (recordreader1.itemId != -1)
				{
					PacketSender.handlePacket(recordreader1);
				}
				ServerPacketHandler.setMessageSeq((byte)0);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				break send;
			}
			finally
			{
				try
				{
					if (g_connection != null)
					{
						g_connection.close();
					}
				}
				catch (Exception exception1) { }
			}
			return true;
		}
		ServerPacketHandler.incrementCounters();
		return false;
	}

	private static void writePacket(DataOutputStream dataoutputstream, RecordReader recordreader)
		throws Exception
	{
		dataoutputstream.write(ByteCodec.packLongRecord(recordreader));
	}

	/**
	 * The reply starts with a fixed 12-byte header: bytes 0-1 are the item id, 2-3 the body
	 * length, 4-7 the value, and 9, 10 and 11 the flags, type and level. Exactly that many body
	 * bytes follow.
	 */
	private static void readPacket(DataInputStream datainputstream, RecordReader recordreader)
		throws Exception
	{
		byte abyte0[] = new byte[12];
		datainputstream.readFully(abyte0, 0, 12);
		byte abyte1[] = new byte[2];
		abyte1[0] = abyte0[0];
		abyte1[1] = abyte0[1];
		recordreader.itemId = ByteCodec.readShort(0, abyte0);
		abyte1 = new byte[2];
		abyte1[0] = abyte0[2];
		abyte1[1] = abyte0[3];
		recordreader.count = ByteCodec.readShort(0, abyte1);
		abyte1 = new byte[4];
		abyte1[0] = abyte0[4];
		abyte1[1] = abyte0[5];
		abyte1[2] = abyte0[6];
		abyte1[3] = abyte0[7];
		recordreader.value = ByteCodec.readInt(0, abyte1);
		recordreader.flags = abyte0[9];
		recordreader.type = abyte0[10];
		recordreader.level = abyte0[11];
		// A negative length is rejected here, because it would make the body array allocation
		// fail.
		if (recordreader.count < 0)
		{
			throw new IOException("invalid packet length");
		}
		recordreader.data = new byte[recordreader.count];
		datainputstream.readFully(recordreader.data);
	}

	public final void run()
	{
		// The thread exits at once if the game loop is not running.
		if (!GameLoop.running)
		{
			return;
		}
		RecordReader recordreader = null;
		label0:
		do
		{
			do
			{
				synchronized (g_queue)
				{
					while (g_queue.isEmpty()) 
					{
						try
						{
							g_queue.wait(NetConfig.timeoutMs);
						}
						catch (InterruptedException interruptedexception)
						{
							continue;
						}
						// one timed wait only; an interrupt waits again
						break;
					}
				}
				// The loop activates only once the queue has had something in it; until g_state is
				// 3 it just keeps waiting.
				if (g_state == 0 && g_queue.size() > 0)
				{
					activate();
				}
			} while (g_state != 3);
			// A pending recharge fetch runs before queued packets and clears its own request flag.
			if (CardRechargeForm.requestSent)
			{
				fetchText();
				CardRechargeForm.requestSent = false;
				continue;
			}
			if (g_queue.size() > 0)
			{
				recordreader = dequeuePacket();
				byte byte0 = 0;
				// Two attempts per dequeued packet; after two failures it is dropped and the loop
				// goes back to waiting.
				do
				{
					if (byte0 >= 2)
					{
						continue label0;
					}
					if (sendPacket(recordreader))
					{
						continue label0;
					}
					byte0++;
				} while (true);
			}
			// Polling only happens on a pass where the queue was empty.
			if (enabled && online)
			{
				sendPacket(g_requestPacket);
			}
		} while (true);
	}

	/**
	 * Posts CardRechargeForm's request bytes to the URL in ScreenUtil.lastText and decodes the
	 * reply as UTF-8 into phoneNumber. Any exception replaces phoneNumber with the failure text,
	 * while a non-200 code leaves it unchanged. alertPending is set afterwards in every case.
	 */
	private static void fetchText()
	{
		HttpConnection httpconnection = null;
		DataOutputStream dataoutputstream = null;
		DataInputStream datainputstream = null;
		try
		{
			byte abyte0[] = CardRechargeForm.getInstance().requestBytes;
			httpconnection = (HttpConnection)Connector.open(ScreenUtil.lastText, 3, true);
			httpconnection.setRequestMethod("POST");
			httpconnection.setRequestProperty("accept", "application/octet-stream");
			httpconnection.setRequestProperty("Content-Type", "application/octet-stream");
			httpconnection.setRequestProperty("Content-Length", (new StringBuffer()).append(abyte0.length).toString());
			httpconnection.setRequestProperty("accept-charset", "iso-8859-1, utf-8");
			httpconnection.setRequestProperty("accept-language", "zh-ch, zh, zh-cn, en");
			dataoutputstream = ((OutputConnection)httpconnection).openDataOutputStream();
			dataoutputstream.write(abyte0);
			dataoutputstream.flush();
			dataoutputstream.close();
			int i = httpconnection.getResponseCode();
			if (i == 200)
			{
				datainputstream = ((InputConnection)httpconnection).openDataInputStream();
				byte abyte1[] = new byte[1024];
				byte abyte2[] = new byte[256];
				int j = 0;
				int k;
				while ((k = datainputstream.read(abyte2)) != -1) 
				{
					// The reply may be at most 1024 bytes; a longer one throws, and the catch
					// turns it into the failure text.
					if (k > abyte1.length - j)
					{
						throw new IOException("response too long");
					}
					System.arraycopy(abyte2, 0, abyte1, j, k);
					j += k;
				}
				CardRechargeForm.phoneNumber = new String(abyte1, 0, j, "UTF-8");
				datainputstream.close();
			}
		}
		catch (Exception exception)
		{
			CardRechargeForm.phoneNumber = "\u0427\u043E\u043D\u0433\u0436\u0438 \u043F\u043E\u0441\u043B\u0430\u043B \u0437\u0430\u043F\u0440\u043E\u0441, \u043D\u043E \u043E\u043D \u043D\u0435\u0443\u0434\u0430\u043B\u0441\u044F! ";
		}
		finally
		{
			try
			{
				if (datainputstream != null)
				{
					datainputstream.close();
				}
			}
			catch (Exception exception1) { }
			try
			{
				if (dataoutputstream != null)
				{
					dataoutputstream.close();
				}
			}
			catch (Exception exception2) { }
			try
			{
				if (httpconnection != null)
				{
					httpconnection.close();
				}
			}
			catch (Exception exception3) { }
		}
		CardRechargeForm.alertPending = true;
	}

	/**
	 * g_state only ever changes from 0 to 3 in this class.
	 */
	private static void activate()
	{
		g_state = 3;
	}

	// takes queued packets until about 900 bytes and bundles several into one packet of id 161
	private static RecordReader dequeuePacket()
	{
		RecordReader recordreader = null;
		byte abyte0[] = null;
		int i = 0;
		int l = 0;
		int firstValue = -1;
		do
		{
			// Includes the packet that pushes the total over 900: bodies of 400, 400 and 200 give
			// 409, 818 and then 1027, so all three are taken. The run loop calls this only when
			// the queue is not empty.
			if (i >= g_queue.size())
			{
				break;
			}
			RecordReader recordreader1 = (RecordReader)g_queue.elementAt(i);
			if (i == 0)
			{
				firstValue = recordreader1.value;
			}
			l += recordreader1.count + 9;
			i++;
			if (l > 900)
			{
				break;
			}
		} while (true);
		// A single packet is sent as it is; bundling happens only for two or more.
		if (i != 1)
		{
			int k = 0;
			abyte0 = new byte[l];
			for (int i1 = 0; i1 < i; i1++)
			{
				// Always reads index 0, because each copied packet is removed right away.
				RecordReader recordreader2 = (RecordReader)g_queue.elementAt(0);
				byte abyte1[] = ByteCodec.packShortRecord(recordreader2);
				// Each packed record takes its body length plus 9 bytes, the same size counted in
				// the first loop, so the buffer is filled exactly.
				System.arraycopy(abyte1, 0, abyte0, k, recordreader2.count + 9);
				k += recordreader2.count + 9;
				g_queue.removeElementAt(0);
			}

			recordreader = new RecordReader();
			// The bundle carries the first packet's value and stores how many packets it holds in
			// its type byte.
			recordreader.value = firstValue;
			recordreader.itemId = 161;
			recordreader.type = (byte)i;
			recordreader.count = (short)k;
			recordreader.data = abyte0;
		} else
		{
			recordreader = (RecordReader)g_queue.elementAt(0);
			g_queue.removeElementAt(0);
		}
		return recordreader;
	}

	/**
	 * Turning polling off drops the standing packet; turning it on builds one only if none exists,
	 * so an existing request keeps its old value.
	 */
	public static void setEnabled(boolean flag, int i)
	{
		enabled = flag;
		if (!flag)
		{
			g_requestPacket = null;
			return;
		}
		if (g_requestPacket == null)
		{
			newRequest(i);
		}
	}

	/**
	 * notify() wakes the run loop if it is waiting on the queue.
	 */
	public static void enqueue(RecordReader recordreader)
	{
		synchronized (g_queue)
		{
			g_queue.addElement(recordreader);
			g_queue.notify();
		}
	}

	/**
	 * Can be called from another thread to abort a send in progress; if no connection exists, the
	 * exception is caught and printed.
	 */
	public static void closeConnection()
	{
		try
		{
			g_connection.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public static byte getSyncState()
	{
		return g_state;
	}

	private static Vector g_queue = new Vector(3, 5);
	private static HttpConnection g_connection;
	private static RecordReader g_requestPacket;
	private static byte g_state = 0;
	public static boolean enabled = false;
	public static boolean online = true;

}
