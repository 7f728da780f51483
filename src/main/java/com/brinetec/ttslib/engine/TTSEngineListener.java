/*
 * Background task that serves a local socket one connection at a time. An "exists" probe is
 * answered directly; any other request is decoded into a ServiceCommand and handed to the UI
 * thread. listen runs on the worker thread and loops while the connector's listening flag is true.
 * Commands not executed are published as progress, and dispatchEvent either notifies the
 * connector's observers or, with none registered, shows the command's notice.
 */
package com.brinetec.ttslib.engine;

import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;
import com.brinetec.ttslib.metrics.AmazonMetricsWrapper;
import com.brinetec.ttslib.metrics.MetricCounter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class TTSEngineListener extends AsyncTask {
	
	final TTSEngineConnector connector;
	
	/**
	 * True from server socket creation until listen returns; the connector's stop checks it to
	 * decide whether a wake-up connection is needed.
	 */
	private boolean running = false;
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition readyCondition = lock.newCondition();
	private LocalServerSocket serverSocket = null;
	private final BlockingQueue pendingQueue = new LinkedBlockingQueue();
	
	
	TTSEngineListener(final TTSEngineConnector connector) {
		this.connector = connector;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return listen((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		handleResult((Integer)result);
	}
	
	@Override
	protected void onProgressUpdate(Object[] progress) {
		dispatchEvent((ServiceCommand[]) progress);
	}
	
	private void markStarted() {
		lock.lock();
		running = true;
		readyCondition.signalAll();
		lock.unlock();
	}
	
	public boolean isRunning() { 
		return running;
	}
	
	private boolean executeRequest(final ServiceCommand command, final OutputStream output) {
		boolean executed = false;
		
		try {
			command.getType();
		} catch (Exception e) {
			if (CommonConfig.DEBUG) {
				e.printStackTrace();
			}
		}
		
		return executed;
	}
	
	protected Integer listen(String... socketNames) {
		try{
			if (CommonConfig.DEBUG) {
				Log.d("TTSEngineListener", "elisten server start");
			}
			
			LocalSocket socket = null;
			serverSocket = new LocalServerSocket(socketNames[0]);
			markStarted();
			
			while(connector.listening) {
				// accept blocks until a client connects, which is why stop has to connect once to
				// make the loop re-check listening.
				socket = serverSocket.accept();
				
				// After stop, the accepted socket is the wake-up connection, so it is closed
				// unread and the loop ends.
				if(!connector.listening) {
					socket.close();
					serverSocket.close();
					break;
				}
				
				
				if(socket != null) {
					if (CommonConfig.DEBUG) {
						Log.d("TTSEngineListener", "elisten connected");
					}
					OutputStream stream;
					try {
						stream = socket.getOutputStream();
						stream.write(0xBB);
						
						InputStream inputStream = socket.getInputStream();
						
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						final int maxArraySize = 512;
						byte[] byteArray = new byte[maxArraySize];
						// Reads 512-byte chunks and treats the first short read as the end of the
						// message. A 700-byte request read as 512 then 188 bytes ends after the
						// second read, while a message of exactly 512 bytes waits for another read
						// or end of stream.
						for(int bytesRead = 0; 
								(bytesRead = inputStream.read(byteArray)) != -1; ) {
							outputStream.write(byteArray, 0, bytesRead);
							if(bytesRead != maxArraySize) {
								break;
							}
						}
						byte[] data = outputStream.toByteArray();
						
						// A six-byte "exists" probe gets the reply '8', and no command is built
						// from it.
						if(data.length == 6 && 
								(new String(data)).equals("exists")) {
							
							if (CommonConfig.DEBUG) {
								Log.d("TTSEngineListener", "elisten recv exist check");
							}
							
							stream.write('8');
							socket.close();
						} else {
							ServiceCommandPacket packet = new ServiceCommandPacket(data);

							ServiceCommandFactory serviceCommandFactory = new ServiceCommandFactory(packet.getPayload().array());
							ServiceCommand command = serviceCommandFactory.create();
							
							// executeRequest returns false here, so every command that passes the
							// uid check below is published.
							final boolean executed = executeRequest(command, stream);
							
							Credentials credentials = socket.getPeerCredentials();
							if (CommonConfig.DEBUG) {
								Log.d("TTSEngineListener", "elisten uid:" + credentials.getUid());
							}
							// Parsing and executeRequest run before this check, so only the
							// publishing is gated by it. A foreign uid goes through the
							// IOException path, which sends a metric and closes the socket.
							if (credentials.getUid() != Process.myUid()) {
								throw new IOException("Command from uid " + credentials.getUid());
							}
							
							// OutputStream.write(int) sends only the low eight bits of this value
							// as one byte.
							stream.write(732948);
							
							if (!executed) {
								publishProgress(new ServiceCommand[]{command});
							}
						}
					} catch (IOException e) {
						AmazonMetricsWrapper.sendErrorMetric(connector.context, MetricCounter.ActivationServiceErrorCount);
						if (CommonConfig.DEBUG) {
							Log.d("TTSEngineListener", "elisten internal catch");
							e.printStackTrace();
						}
					} finally {
						try {
							// Also runs after the probe branch has already closed the socket; any
							// IOException from closing again is ignored.
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}
			serverSocket.close();
		} catch (IOException e) {
			// Reached when the server socket cannot be created or accept fails, which ends
			// listening until start is called again.
			AmazonMetricsWrapper.sendErrorMetric(connector.context, MetricCounter.ActivationServiceErrorCount);
			Log.d("TTSEngineListener", "elisten outer catch");
			if (CommonConfig.DEBUG) {
				e.printStackTrace();
			}
		}
		if (CommonConfig.DEBUG) {
			Log.d("TTSEngineListener", "elisten exit");
		}
		// Cleared on every exit path, so the connector's stop skips the wake-up connection once
		// the loop has ended.
		running = false;
		return 0;
	}
	
	/**
	 * Runs on the UI thread through onProgressUpdate. setChanged must come first because
	 * Observable.notifyObservers does nothing unless the changed flag is set.
	 */
	protected void dispatchEvent(ServiceCommand... progress) {
		if(progress[0] != null){
			ServiceCommand command = progress[0];
			
			if(connector.countObservers() > 0) {
				connector.setChanged();
				connector.notifyObservers(command);
			} else {				
				command.showNotice(connector.context);
			}
		}
	}
	
	protected void handleResult(final Integer result) {}
}
