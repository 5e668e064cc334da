/*
 * Wraps a native speech engine so that text can be spoken on an AudioTrack or handed back as PCM
 * bytes through a listener. speak and synthesize encode text as GBK into a shared text queue and
 * post a message each to two Looper threads. The synthesis thread runs the engine, whose input
 * callback pulls queued text and whose output callback batches PCM pieces into a voice queue. The
 * play thread drains that queue one chunk per message and posts the next message to itself.
 * Stopping sets a flag, wakes both threads and waits until each has acknowledged through a shared
 * counter.
 */
package com.ralvitra.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ralvitra.tts.engine.ByteBuffer;
import com.ralvitra.tts.engine.ITTSInputTextProc;
import com.ralvitra.tts.engine.ITTSOutputVoiceProc;
import com.ralvitra.tts.engine.LongInt;
import com.ralvitra.tts.engine.TTSEngine;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

/**
 * 
 * 文本转语音
 * 
 * 本类有多处锁对象，注意释放
 * 
 * 
 */

public class TextToSpeech {

	/** 开始合成、播放语音 */
	private static final int START_MSG = 0;
	/** 播放一段语音数据 */
	private static final int PLAY_MSG = 1;
	/** 开始合成语音 */
	static int Syn_MSG;
	/** 普通话男声 */
	public static final int OKV_MANDARIN_MALE = 0;
	/** 普通话女声 */
	public static final int OKV_MANDARIN_FEMALE = 1;
	/** 粤语男声 */
	public static final int OKV_CANTONESE_MALE = 2;
	/** 粤语女声 */
	public static final int OKV_CANTONESE_FEMALE = 3;
	/** 英语男声 */
	public static final int OKV_ENGLISH_MALE = 4;
	/** 英语女声 */
	public static final int OKV_ENGLISH_FEMALE = 5;
	/** 中英混合男 */
	public static final int OKV_MANDARIN_ENGLISH_MALE = 6;
	/** 中英混合女 */
	public static final int OKV_MANDARIN_ENGLISH_FEMALE = 7;
	/** 粤英混合男 */
	public static final int OKV_CANTONESE_ENGLISH_MALE = 8;
	/** 粤英混合女 */
	public static final int OKV_CANTONESE_ENGLISH_FEMALE = 9;
	/** 最大语言模式数目 */
	public static final int OKV_MAX_LANGMODE_NUM = 10;
	/** 立即中断前面的说话内容，停止播放，并说新内容 */
	public final static int QUEUE_FLUSH = 0;
	/** 将说话的语音添加到播放队列末尾 */
	public final static int QUEUE_ADD = 1;
	/** 重复队列功能，到队列末尾就再从头开始添加监听和语音合成 */
	public final static int QUEUE_RECYCLE = 2;
	/**
	 * Output targets: PLAY_MODE writes PCM to the AudioTrack, DATA_MODE passes each chunk to
	 * OnTTSListener.onData instead.
	 */
	public final static int PLAY_MODE = 0;
	public final static int DATA_MODE = 1;
	/** 普通话男声库 */
	private static final String cnMaleLib = "lib/mandarin/xiaoyan.dat";
	/** 普通话女声库 */
	private static final String cnFemaleLib = "lib/mandarin/xiaoxu.dat";
	/** 粤语男声库 */
	private static final String cantMaleLib = "lib/cantonese/xiaowang.dat";
	/** 粤语女声库 */
	private static final String cantFemaleLib = "lib/cantonese/xiaowei.dat";
	/** 英语男声库 */
	private static final String enMaleLib = "lib/english/Jack.dat";
	/** 英语女声库 */
	private static final String enFemaleLib = "lib/english/xiaoxu_Eng.dat";
	/**
	 * Prefix that playSilence joins with a millisecond count to form the text it speaks.
	 */
	private static final String silstring = "<&^*(Silence=";
	/** 播放对象 */
	private AudioTrack audioTrack;
	/** 当前文本 */
	private String currentText;
	/** 播放缓冲区最小大小 */
	private int iMinBufSize;
	/** 回调通道句柄 */
	private MyOKVoiceTTSInputTextProc inputTextProc = null;
	/**
	 * Engine output callback; it fills voiceCache, which the play thread drains.
	 */
	private MyOKVoiceTTSOutputVoiceProc outputVoiceProc = null;
	/** 停止合成、播放语音 */
	private boolean stopVoice = true;
	/** 判断是否在说话 */
	private boolean isSpeaking = false;
	/** 文本循环 */
	private boolean isRecycle = false;
	/** 合成模式 */
	private int mode = PLAY_MODE;
	/** 合成句柄 */
	private long handle = -1;
	/** 当前语言模式 */
	private int langMode = 0;
	/** 当前中文语言模式库 */
	private String cnLib = "";
	/** 当前英文语言模式库 */
	private String enLib = "";
	/** 当前读速 */
	private int readSpeed = 10;
	/** 音量 */
	private int volume = 10;
	/** 基频 */
	private int pitch = 10;
	/** 初始化状态标识 */
	private boolean isInitSuccess = false;
	/**
	 * Each worker thread creates its Handler inside run, so the handlers are null until the thread
	 * has started running.
	 */
	private SynthesizeThread synthesizeThread = new SynthesizeThread();
	private PlayThread playThread = new PlayThread();
	private OnTTSListener onTTSListener;
	private Context context;
	/** 暂停播放标识 */
	private static volatile boolean stopVoiceWhenDial = false;
	/** 文本缓存 */
	LinkedList<byte[]> textCache = new LinkedList<byte[]>();
	/** 合成后的语音缓存 */
	LinkedList<VoiceCache> voiceCache = new LinkedList<VoiceCache>();
	/** 合成后的语音 */
	private ByteBuffer returnData = new ByteBuffer();
	/** 记录合成后的语音个数 */
	int idx = 0;
	/** 用于记录当前是否需要分配文本 */
	public boolean waitForText = false;
	/**
	 * Indexed by language mode, so its order must match the OKV_ constants 0 to 9.
	 */
	private static final String[] langModeDesc = { "普通话男声", "普通话女声", "粤语男声",
			"粤语女声", "英语男声", "英语女声", "中英混合男", "中英混合女", "粤英混合男", "粤英混合女", };

	/**
	 * Callbacks from the internal worker threads or from short-lived threads, never from the
	 * caller's thread; error codes are passed to onError.
	 */
	public interface OnTTSListener {
		/** 底层初始化失败 */
		int ERROR_TTS_INIT_FAILED = 0;
		/** 没有这个模式 */
		int ERROR_NOSUCHMODE = 1;
		/** 输入文本不能为空 */
		int ERROR_TEXTNULL = 2;
		/** 放音设备初始化失败 */
		int ERROR_AUDIO_INIT_FAILED = 3;

		/** 停止说话 */
		void onStop();

		/** 读结束 */
		void onReadEnd(boolean isSpeaking);

		/** 错误码 */
		void onError(int errorCode);

		/** 播放合成的语音数据 */
		void onData(byte[] datas);
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param l
	 */
	public TextToSpeech(Context context, OnTTSListener l) {
		super();
		onTTSListener = l;
		this.context = context;
		this.handle = -1;
		inputTextProc = new MyOKVoiceTTSInputTextProc();
		outputVoiceProc = new MyOKVoiceTTSOutputVoiceProc();
		isInitSuccess = false;
		// Both worker threads start here, before any engine exists; init must still be called
		// before speaking.
		playThread.start();
		synthesizeThread.start();
		stopVoice = true;
	}

	/**
	 * 初始化方法
	 * 
	 * @param langMode
	 * @param stream
	 * @return
	 */
	public int init(int langMode, int stream) {
		// The audio device is prepared first; if that fails the engine is not loaded and -1 is
		// returned.
		if (!initAudioTrack(stream)) {
			if (onTTSListener != null)
				new Thread(new ErrorRunnable(
						OnTTSListener.ERROR_AUDIO_INIT_FAILED)).start();
			return -1;
		}
		// Returns 0 on success, -1 for an unknown mode, or the engine's own non-zero init result.
		return setLangMode(langMode);
	}

	/**
	 * 获取支持的语言模式
	 * 
	 * @return
	 */
	public int[] getSupportLang() {
		// Lists every mode from 0 to OKV_MAX_LANGMODE_NUM - 1; no check against the engine is
		// made.
		int[] supportLang = new int[OKV_MAX_LANGMODE_NUM];
		for (int i = 0; i < OKV_MAX_LANGMODE_NUM; i++) {
			supportLang[i] = i;
		}
		return supportLang;
	}

	/**
	 * 设置朗读模式
	 * 
	 * @param index
	 *            语言模式
	 * @return 0:成功；-1:语言模式不正确；其他:引擎初始化失败
	 */
	public int setLangMode(int index) {
		// Asking again for the mode that is already loaded returns 0 without reloading the engine.
		if (handle != -1 && langMode == index)
			return 0;
		// The library paths are cleared first, so modes that set only cnLib pass an empty English
		// library to the engine.
		cnLib = "";
		enLib = "";
		switch (index) {
		case OKV_MANDARIN_MALE:
			cnLib = cnMaleLib;
			break;
		case OKV_MANDARIN_FEMALE:
			cnLib = cnFemaleLib;
			break;
		case OKV_CANTONESE_MALE:
			cnLib = cantMaleLib;
			break;
		case OKV_CANTONESE_FEMALE:
			cnLib = cantFemaleLib;
			break;
		case OKV_ENGLISH_MALE:
			cnLib = cnMaleLib;
			enLib = enMaleLib;
			break;
		case OKV_ENGLISH_FEMALE:
			cnLib = cnFemaleLib;
			enLib = enFemaleLib;
			break;
		case OKV_MANDARIN_ENGLISH_MALE:
			cnLib = cnMaleLib;
			enLib = enMaleLib;
			break;
		case OKV_MANDARIN_ENGLISH_FEMALE:
			cnLib = cnFemaleLib;
			enLib = enFemaleLib;
			break;
		case OKV_CANTONESE_ENGLISH_MALE:
			cnLib = cantMaleLib;
			enLib = enMaleLib;
			break;
		case OKV_CANTONESE_ENGLISH_FEMALE:
			cnLib = cantFemaleLib;
			enLib = enFemaleLib;
			break;
		default:
			return -1;
		}
		// Any previous engine instance is stopped and ended before a new one is created, so one
		// handle exists at a time.
		unInit();
		LongInt longInt = new LongInt();
		// The engine reads its voice libraries from the app's assets and writes the new handle
		// into longInt.
		int init = TTSEngine.init(context.getAssets(), cnLib, enLib, longInt);
		if (init == 0) {
			handle = longInt.nValue;
			langMode = index;
			isInitSuccess = true;
			// Pairs of modes share one engine language value, the male and female of each pair;
			// for example index 7 maps to 3 and index 4 maps to 2.
			int[] engineLang = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4 };
			// 5:语言模式 2:读速 3:音量 6:固定设为1
			TTSEngine.ttsSetParam(handle, TTSEngine.PARAM_LANG_MODE, engineLang[index]);
			TTSEngine.ttsSetParam(handle, TTSEngine.PARAM_READ_SPEED, readSpeed);
			TTSEngine.ttsSetParam(handle, TTSEngine.PARAM_READ_VOICE, volume);
			TTSEngine.ttsSetParam(handle, 6, 1L);
			TTSEngine.ttsSetInputTextCB(handle, inputTextProc);
			TTSEngine.ttsSetOutputVoiceCB(handle, outputVoiceProc);
		} else {
			handle = -1;
			isInitSuccess = false;
		}
		return init;
	}

	/**
	 * 获取语言模式
	 * 
	 * @return
	 */
	public int getLangMode() {
		return this.langMode;
	}

	public int getSpeed() {
		return readSpeed;
	}

	public int getVolume() {
		return volume;
	}

	/**
	 * 获取语音模式描述
	 * 
	 * @param langMode
	 *            语音模式
	 * @return 对应的描述
	 */
	public String getLangDesc(int langMode) {
		if (langMode >= 0 && langMode < OKV_MAX_LANGMODE_NUM)
			return langModeDesc[langMode];
		return "不支持的语言模式！";
	}

	public int setSpeed(int n) {
		// The stored speed changes only when the engine accepts the value, so getSpeed reflects
		// the last accepted speed.
		int result = TTSEngine.ttsSetParam(handle, TTSEngine.PARAM_READ_SPEED, n);
		if (result == 0)
			readSpeed = n;
		return result;
	}

	public int setVolume(int n) {
		int result = TTSEngine.ttsSetParam(handle, TTSEngine.PARAM_READ_VOICE, n);
		if (result == 0)
			volume = n;
		return result;
	}

	/**
	 * 设置监听
	 * 
	 * @param onTTSListener
	 */
	public void setOnTTSListener(OnTTSListener onTTSListener) {
		this.onTTSListener = onTTSListener;
	}

	/**
	 * 停止播放
	 */
	public void stopPlay() {
		stopPlay(0);
	}

	/**
	 * 暂停播放
	 */
	public void pauseAudio() {
		// Static flag, shared by every instance; while set, the play thread pauses output and
		// polls every 200 ms.
		TextToSpeech.stopVoiceWhenDial = true;
	}

	/**
	 * 暂停之后重新开始播放
	 */
	public void restartAudio() {
		TextToSpeech.stopVoiceWhenDial = false;
	}

	/**
	 * 是否还在朗读
	 * 
	 * @return
	 */
	public boolean isSpeaking() {
		return isSpeaking;
	}

	/**
	 * 是否暂停
	 * 
	 * @return
	 */
	public boolean isPaused() {
		return TextToSpeech.stopVoiceWhenDial;
	}

	/**
	 * 设置音调
	 * 
	 * @param pitch
	 * @return
	 */
	public boolean setPitch(int pitch) {
		// Without an engine handle the pitch is left unchanged and false is returned.
		if (handle != -1) {
			if (TTSEngine.ttsSetParam(handle, TTSEngine.PARAM_READ_PITCH, pitch) == 0) {
				this.pitch = pitch;
				return true;
			} else
				return false;
		}
		return false;
	}

	public int getPitch() {
		return pitch;
	}

	/**
	 * 设置引擎的RdReturn参数
	 * 
	 * @param n
	 * @return 引擎未初始化时返回false
	 */
	public boolean setRdReturn(int n) {
		if (handle != -1) {
			TTSEngine.ttsSetParam(handle, TTSEngine.PARAM_CUT_BY_BACKSPACE, n);
			return true;
		}
		return false;
	}

	/**
	 * 释放资源
	 */
	public void shutdown() {
		// Stopping comes first so that both worker threads acknowledge before their loopers quit
		// and the engine is ended.
		stopVoice();
		if (audioTrack != null)
			audioTrack.release();
		playThread.messageHandler.getLooper().quit();
		synthesizeThread.handler.getLooper().quit();
		if (handle != -1) {
			TTSEngine.ttsSynthStop(handle);
			TTSEngine.ttsEnd(handle);
		}
	}

	/**
	 * 结束说话并通知监听者
	 */
	private void stopPlay(final int dialCallStatus) {
		// 停止说话
		stopVoice();
		// 通知监听者
		if (onTTSListener != null) {
			// onStop runs on a new thread so the caller is not blocked by listener code.
			new Thread(new StopRunnable(dialCallStatus)).start();
		}
	}

	/**
	 * 释放说话引擎
	 */
	private int unInit() {
		// Returns -1 when no engine was loaded, 0 after ending one; handle is reset to -1 so later
		// calls see no engine.
		if (handle != -1) {
			TTSEngine.ttsSynthStop(handle);
			TTSEngine.ttsEnd(handle);
			handle = -1;
		} else
			return -1;
		return 0;
	}

	/**
	 * 初始化audioTrack
	 * 
	 * @param audoTrackMediaType
	 * @return
	 */
	private boolean initAudioTrack(int audoTrackMediaType) {
		// The track is created once; later init calls keep the first stream type.
		if (audioTrack == null) {
			iMinBufSize = AudioTrack.getMinBufferSize(32000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			try {
				// The track plays 16 kHz mono 16-bit PCM in streaming mode, so write blocks while
				// its buffer is full; a creation exception reports failure.
				audioTrack = new AudioTrack(audoTrackMediaType, 16000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, iMinBufSize,
						AudioTrack.MODE_STREAM);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 停止说话(停止合成和播放语音)
	 */
	private void stopVoice() {
		// Before a successful engine init, stopping only reports ERROR_TTS_INIT_FAILED
		// asynchronously.
		if (!isInitSuccess) {
			if (onTTSListener != null)
				new Thread(new ErrorRunnable(OnTTSListener.ERROR_TTS_INIT_FAILED))
						.start();
			return;
		}
		// Already stopped: returning here avoids waiting for acknowledgements that no running
		// thread will send.
		if (stopVoice)
			return;
		if (handle != -1)
			TTSEngine.ttsSynthStop(handle);
		// A pending pause is cleared so the play thread leaves its sleep loop and can see the
		// stop.
		if (TextToSpeech.stopVoiceWhenDial)
			TextToSpeech.stopVoiceWhenDial = false;
		synchronized (LockTts.stopLock) {
			// 如果语音合成线程和播放铺线程被阻塞则唤起
			boolean flag = false;
			try {
				// isRecycle is cleared so the play thread does not queue the text again after the
				// stop.
				isRecycle = false;
				stopVoice = true;
				// Wakes the output callback if it is waiting for more text, letting the engine see
				// the stop and return.
				synchronized (LockTts.TTSEnginLock) {
					LockTts.TTSEnginLock.notify();
				}
				// Wakes the play thread if it is waiting for the next chunk.
				synchronized (LockTts.playLock) {
					LockTts.playLock.notify();
				}
				// 如果audioTrack已经为播放切开始停止播放则立即停止播放
				if (audioTrack != null) {
					audioTrack.stop();
					audioTrack.flush();
				}
				isSpeaking = false;
				// Fresh lists drop all queued text and audio from the stopped session.
				textCache = new LinkedList<byte[]>();
				voiceCache = new LinkedList<VoiceCache>();
				// Counts acknowledgements: the synthesis thread adds one when ttsSynthesize
				// returns, and the play thread adds one when it sees stopVoice; two means both
				// have stopped.
				LockTts.stopLock.setValue(0);
				// 等待合成线程和播放线程都确认停止
				while (!flag) {
					LockTts.stopLock.wait();
					if (LockTts.stopLock.getValue() == 2)
						flag = true;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 合成(数据回调)
	 * 
	 * @param text
	 * @param queueMode
	 *            QUEUE_FLUSH 立即中断前面的说话内容，停止播放，并说新内容；QUEUE_ADD
	 *            将说话的语音添加到播放队列末尾；QUEUE_RECYCLE 重复队列功能，到队列末尾就再从头开始添加监听和语音合成
	 * @return
	 * @throws NullPointerException
	 */
	public boolean synthesize(String text, int queueMode)
			throws NullPointerException {
		// Rejected while a PLAY_MODE session is running; speak has the mirror check for DATA_MODE.
		if (mode == PLAY_MODE && !stopVoice)
			return false;
		if (!isInitSuccess) {
			if (onTTSListener != null)
				new Thread(new ErrorRunnable(OnTTSListener.ERROR_TTS_INIT_FAILED))
						.start();
			return false;
		}
		// The listener is told through a separate thread, and the exception is thrown to the
		// caller as well.
		if (text == null) {
			if (onTTSListener != null)
				new Thread(new Runnable() {

					@Override
					public void run() {
						onTTSListener.onError(OnTTSListener.ERROR_TEXTNULL);

					}
				}).start();
			throw new NullPointerException("input Text can't be null");
		}
		currentText = text;
		// Only QUEUE_FLUSH (0), QUEUE_ADD (1) and QUEUE_RECYCLE (2) get past this check.
		if (queueMode != QUEUE_FLUSH && queueMode != QUEUE_ADD && queueMode != QUEUE_RECYCLE) {
			if (onTTSListener != null) {
				new Thread(new ErrorRunnable(OnTTSListener.ERROR_NOSUCHMODE)).start();
			}
			return false;
		}
		// Appending to a repeating session is refused; QUEUE_FLUSH or QUEUE_RECYCLE replaces it
		// instead.
		if (isRecycle && QUEUE_ADD == queueMode) {
			return false;
		}
		// Recycling always restarts: the current session stops, and the play thread queues
		// currentText again each time the last chunk has played.
		if (QUEUE_RECYCLE == queueMode) {
			stopVoice();
			isRecycle = true;
			setTextAndStartSynPlayThread(text);
			mode = DATA_MODE;
			return true;
		}
		// When nothing is running every queue mode simply starts a new session with this text.
		if (stopVoice) {
			setTextAndStartSynPlayThread(text);
		} else {
			if (queueMode == QUEUE_FLUSH) {
				stopVoice();
				setTextAndStartSynPlayThread(text);
			} else {
				try {
					// QUEUE_ADD while running only queues the GBK bytes for the engine's input
					// callback.
					inputTextProc.setInputByte(text.getBytes("GBK"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Wakes the output callback if it is waiting for text, so synthesis continues with
				// the new entry.
				synchronized (LockTts.TTSEnginLock) {
					LockTts.TTSEnginLock.notify();
				}
			}
		}
		mode = DATA_MODE;
		return true;
	}

	/**
	 * 合成文本并播放
	 * 
	 * @param text
	 * @return
	 */
	public boolean speak(String text, int queueMode) throws NullPointerException {
		// Same flow as synthesize, but the session's chunks are written to the AudioTrack.
		if (mode == DATA_MODE && !stopVoice)
			return false;
		if (!isInitSuccess) {
			if (onTTSListener != null)
				new Thread(new ErrorRunnable(OnTTSListener.ERROR_TTS_INIT_FAILED))
						.start();
			return false;
		}
		if (text == null) {
			if (onTTSListener != null)
				new Thread(new Runnable() {

					@Override
					public void run() {
						onTTSListener.onError(OnTTSListener.ERROR_TEXTNULL);

					}
				}).start();
			throw new NullPointerException("input Text can't be null");
		}
		currentText = text;
		if (queueMode != QUEUE_FLUSH && queueMode != QUEUE_ADD && queueMode != QUEUE_RECYCLE) {
			if (onTTSListener != null) {
				new Thread(new ErrorRunnable(
						OnTTSListener.ERROR_NOSUCHMODE)).start();
			}
			return false;
		}
		if (isRecycle && QUEUE_ADD == queueMode) {
			return false;
		}
		if (QUEUE_RECYCLE == queueMode) {
			stopVoice();
			isRecycle = true;
			setTextAndStartSynPlayThread(text);
			mode = PLAY_MODE;
			return true;
		}
		if (stopVoice) {
			setTextAndStartSynPlayThread(text);
		} else {
			if (queueMode == QUEUE_FLUSH) {
				stopVoice();
				setTextAndStartSynPlayThread(text);
			} else {
				try {
					inputTextProc.setInputByte(text.getBytes("GBK"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				synchronized (LockTts.TTSEnginLock) {
					LockTts.TTSEnginLock.notify();
				}
			}
		}
		mode = PLAY_MODE;
		return true;
	}

	/**
	 * 插入n毫秒静音
	 * 
	 * @param time
	 */
	public void playSilence(long time, int queueMode) {
		// For example time 500 speaks silstring followed by "500" with the given queue mode, so it
		// goes through speak's checks and PLAY_MODE.
		speak(silstring + time, queueMode);
	}

	/**
	 * 设置文本并启动语音合成、播放线程方法
	 * 
	 * @param text
	 */
	private void setTextAndStartSynPlayThread(String text) {
		// The flag is cleared before text is queued, because both engine callbacks stop synthesis
		// whenever stopVoice is set.
		stopVoice = false;
		try {
			this.inputTextProc.setInputByte(text.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Syn_MSG is never assigned and so equals START_MSG, 0; each message goes to its own
		// thread's handler, so the two do not clash.
		synthesizeThread.handler.sendEmptyMessage(Syn_MSG);
		playThread.messageHandler.sendEmptyMessage(START_MSG);
	}

	/**
	 * Calls onStop on its own thread; the stored value is not read by run.
	 */
	class StopRunnable implements Runnable {

		private final int method;

		public StopRunnable(int method) {
			this.method = method;
		}

		@Override
		public void run() {
			onTTSListener.onStop();
		}

	}

	class ErrorRunnable implements Runnable {

		private final int errorCode;

		public ErrorRunnable(int errorCode) {
			this.errorCode = errorCode;
		}

		@Override
		public void run() {
			onTTSListener.onError(errorCode);
		}

	}

	/** 用于存储经过语音合成的后数据 */
	private class VoiceCache {
		/**
		 * Either a batch of joined PCM pieces or, at the end of a text, whatever was left, or four
		 * zero bytes if nothing was left.
		 */
		public byte[] cache;
		/** 是否为当前文本的结束 */
		public boolean end;

		VoiceCache(byte[] cache, boolean end) {
			this.cache = cache;
			this.end = end;
		}
	}

	/**
	 * Payload of a PLAY_MSG: one chunk and whether it closes a text.
	 */
	private class PlayMessage {
		ByteBuffer byteBuffer;
		boolean finalMsg = false;
	}

	/**
	 * 语音播放线程，主要完成播放功能。<br>
	 * 1、接收传过来数据；2、播放扬声器或者数据回调<br>
	 * 
	 * 
	 */
	private class PlayThread extends Thread {
		/**
		 * Handles START_MSG once per session, then a chain of PLAY_MSG messages, each posting the
		 * next while chunks remain.
		 */
		public Handler messageHandler;

		@Override
		public void run() {
			Looper.prepare();
			messageHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// Pausing blocks this thread, so nothing is played or delivered and no stop is
					// acknowledged until restartAudio or stopVoice clears the flag.
					while (stopVoiceWhenDial) {
						if (mode == PLAY_MODE)
							if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED)
								audioTrack.pause();
						SystemClock.sleep(200);
					}
					// START_MSG spins until the first chunk arrives or the session stops,
					// acknowledging the stop if it happens first.
					if (msg.what != PLAY_MSG) {
						// 等待合成数据，期间若已停止则通知stopVoice
						while (voiceCache == null || voiceCache.size() == 0) {
							// The lock is taken on each pass so the stop check and the counter
							// update are atomic with stopVoice's wait.
							synchronized (LockTts.stopLock) {
								if (stopVoice) {
									LockTts.stopLock
											.setValue(LockTts.stopLock
													.getValue() + 1);
									LockTts.stopLock.notify();
									return;
								}
							}
						}
						// Starts the chain of PLAY_MSG messages that plays the session.
						if (voiceCache != null && voiceCache.size() > 0)
							sendPlayMessage();
						return;
					} else {
						// 如果audioTrack处于未播放状态则开始播放
						if (mode == PLAY_MODE)
							if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
								audioTrack.play();
						// Playback is (re)started on each chunk in PLAY_MODE, which also resumes a
						// track left paused by pauseAudio.
						PlayMessage phm = (PlayMessage) msg.obj;
						if (phm.byteBuffer.arrBytes != null) {
							// Any chunk with bytes marks the session as speaking, including the
							// four-byte end chunk.
							isSpeaking = true;
							if (mode == PLAY_MODE)
								audioTrack.write(phm.byteBuffer.arrBytes, 0,
										phm.byteBuffer.arrBytes.length);
							else if (onTTSListener != null)
								onTTSListener.onData(phm.byteBuffer.arrBytes);
						}
						// 如果是对列为空且已经合成结束并提交了此条数据则需要重新提交一条数据给TTS进行转化
						if ((voiceCache == null || voiceCache.size() == 0)
								&& phm.finalMsg)
							if (!isRecycle)
								// Text added meanwhile keeps it speaking: the engine is not
								// waiting for text, or the text is still queued.
								isSpeaking = !waitForText || textCache.size() > 0;
							else {
								// In recycle mode the same text is queued again and the waiting
								// output callback is woken, so synthesis repeats without end.
								try {
									inputTextProc.setInputByte(currentText
											.getBytes("GBK"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								synchronized (LockTts.TTSEnginLock) {
									LockTts.TTSEnginLock.notify();
								}
							}
						synchronized (LockTts.playLock) {
							if (!stopVoice) {
								// End-of-speech handling runs on a new thread because stopVoice
								// waits for this thread's acknowledgement and would deadlock if
								// called here.
								if (phm.finalMsg && !isSpeaking) {
									// Runs only after a final chunk with nothing queued; it stops
									// the session and then reports onReadEnd with the resulting
									// isSpeaking.
									new Thread(new Runnable() {

										@Override
										public void run() {
											stopVoice();
											if (onTTSListener != null) {
												onTTSListener
														.onReadEnd(isSpeaking);
											}
										}
									}).start();
								}
								// With no chunk ready the thread sleeps until the output callback
								// adds one or stopVoice wakes it.
								if (voiceCache == null || voiceCache.size() == 0)
									try {
										LockTts.playLock.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
							}
						}
						// A stop seen here is acknowledged and the message chain ends; otherwise
						// the next chunk is posted.
						synchronized (LockTts.stopLock) {
							if (stopVoice) {
								LockTts.stopLock.setValue(LockTts.stopLock
										.getValue() + 1);
								LockTts.stopLock.notify();
								return;
							}
						}
						if (voiceCache != null && voiceCache.size() > 0)
							sendPlayMessage();
					}
				}
			};
			Looper.loop();
		}

		/**
		 * Precondition: voiceCache is non-empty, which callers check before calling.
		 */
		public void sendPlayMessage() {
			// The output callback adds under TTSEnginLock; taking from the list without it can corrupt it.
			VoiceCache vc;
			synchronized (LockTts.TTSEnginLock) {
				vc = voiceCache.removeFirst();
			}
			Message msg = new Message();
			msg.what = PLAY_MSG;
			PlayMessage phm = new PlayMessage();
			phm.finalMsg = vc.end;
			ByteBuffer bb = new ByteBuffer();
			bb.arrBytes = vc.cache;
			phm.byteBuffer = bb;
			msg.obj = phm;
			messageHandler.sendMessage(msg);
		}
	}

	/**
	 * 语音合成线程
	 * 
	 * 
	 */
	private class SynthesizeThread extends Thread {
		/**
		 * One message runs one whole synthesis call, which keeps pulling text through the input
		 * callback while text keeps arriving.
		 */
		public Handler handler;

		@Override
		public void run() {
			Looper.prepare();
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					Util.androidLog("start syn" + isInitSuccess);
					if (msg.what == Syn_MSG)
						TTSEngine.ttsSynthesize(handle);
					Util.androidLog("end syn");
					// Each synthesis run, stopped or not, adds one acknowledgement to the stop
					// counter.
					synchronized (LockTts.stopLock) {
						LockTts.stopLock
								.setValue(LockTts.stopLock.getValue() + 1);
						LockTts.stopLock.notify();
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * 文本回调函数
	 * 
	 * 
	 */
	private class MyOKVoiceTTSInputTextProc implements ITTSInputTextProc {
		/**
		 * Text is appended under TTSEnginLock, the same lock the callbacks use to read the queue.
		 */
		public void setInputByte(byte[] text) {
			synchronized (LockTts.TTSEnginLock) {
				textCache.add(text);
			}
		}

		@Override
		public int callBackProc(ByteBuffer textBuffer, LongInt mslen) {
			// Returning after ttsSynthStop makes the engine end the current synthesis instead of
			// reading more text.
			if (stopVoice) {
				TTSEngine.ttsSynthStop(handle);
				return 0;
			}
			// An empty queue makes removeFirst throw, which also stops synthesis.
			try {
				synchronized (LockTts.TTSEnginLock) {
					textBuffer.arrBytes = textCache.removeFirst();
				}
			} catch (Exception e) {
				TTSEngine.ttsSynthStop(handle);
				e.printStackTrace();
				return 0;
			}
			// Length is given in bytes of GBK text, not in characters.
			mslen.nValue = textBuffer.arrBytes.length;
			return 0;
		}

	}

	/**
	 * 语音合成结束回调函数,回调函数中的textBuffer存放合成后的数据
	 * 
	 * 
	 */
	private class MyOKVoiceTTSOutputVoiceProc implements ITTSOutputVoiceProc {
		/** 每累计MAX_COUNT段合成数据提交一次 */
		int MAX_COUNT = 8;

		/**
		 * Runs inside ttsSynthesize on the synthesis thread; the whole body holds TTSEnginLock,
		 * which wait releases while waiting for text.
		 */
		@Override
		public int callBackProc(long hTTSInst, ByteBuffer textBuffer,
				long pOutputFlag) {

			// On stop, the engine is told to stop and partly collected audio is discarded so the
			// next session starts empty.
			synchronized (LockTts.TTSEnginLock) {
				if (stopVoice) {
					TTSEngine.ttsSynthStop(handle);
					returnData = new ByteBuffer();
					idx = 0;
					return 0;
				}
				// Flag 0 marks the end of one text: the remaining pieces are flushed as a final
				// chunk.
				if (pOutputFlag == 0) {
					idx = 0;
					if (returnData.arrBytes != null)
						voiceCache.add(new VoiceCache(returnData.arrBytes
								.clone(), true));
					else
						voiceCache.add(new VoiceCache(new byte[4], true));
					// waitForText is set before the play thread is woken, so it knows the engine
					// has no queued text.
					synchronized (LockTts.playLock) {
						if (textCache == null || textCache.size() == 0)
							waitForText = true;
						LockTts.playLock.notify();
					}
					// When no text is queued, the callback blocks until QUEUE_ADD, recycling or
					// stopVoice notifies TTSEnginLock.
					returnData = new ByteBuffer();
					// 等待TTS继续输入数据
					if (textCache == null || textCache.size() == 0)
						try {
							waitForText = true;
							LockTts.TTSEnginLock.wait();
							waitForText = false;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				} else {
					// Pieces are counted modulo MAX_COUNT; for example with 8, pieces 1 to 7 leave
					// idx at 1 to 7, and the eighth brings it to 0, so eight pieces go out as one
					// chunk.
					idx = (idx + 1) % MAX_COUNT;
					returnData.arrBytes = Util.join(returnData.arrBytes,
							textBuffer.arrBytes);
					// Batching reduces the number of play messages; the play thread is woken only
					// when a batch is added.
					if (idx == 0) {
						if (returnData.arrBytes != null) {
							voiceCache.add(new VoiceCache(
									returnData.arrBytes.clone(), false));
							synchronized (LockTts.playLock) {
								LockTts.playLock.notify();
							}
						}
						returnData = new ByteBuffer();
					}
				}
			}
			return 0;
		}
	}
}
