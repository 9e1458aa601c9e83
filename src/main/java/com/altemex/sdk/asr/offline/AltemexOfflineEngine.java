/*
 * Wraps the native offline recognizer. The constructor fixes the working directory, and init()
 * copies the model and grammar assets there. init() then starts the native recognizer and, when
 * enabled, a user-data compiler. The init flag and compileHandle gate later calls: startAsr,
 * loadGrammer and cancelAsr need init, while setWakeUpWord, loadJsgf and insertVocab also need a
 * nonzero compileHandle. Recognition runs in one OfflineAsrThread at a time, held until cancelAsr
 * clears it. release() cancels recognition, frees the compiler and then the recognizer, and resets
 * both gates.
 */
package com.altemex.sdk.asr.offline;

import android.content.Context;

import cn.yunzhisheng.asrfix.JniAsrFix;

import com.altemex.sdk.asr.constant.WakeupGrammar;
import com.altemex.sdk.asr.param.AsrRuntimeParams;
import com.altemex.sdk.asr.record.RecordThread;
import com.altemex.sdk.utils.AssetsUtils;
import com.altemex.sdk.utils.SdkLogMgr;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AltemexOfflineEngine {
	private JniAsrFix jniAsrFix = new JniAsrFix();
	private static final String MODEL_FILE_NAME = "asrfix.dat";
	private static final String GRAMMER_FILE_NAME = "grammar.dat";
	/**
	 * Static, so it is shared by every instance: each constructor overwrites it, and all instances
	 * then use the last path set.
	 */
	private static String filePath;
	private boolean init = false;
	private OfflineAsrThread offlineAsrThread;
	/**
	 * Zero means no compiler exists: offline compile is off, native creation returned 0, or
	 * release has run.
	 */
	private long compileHandle = 0;
	/**
	 * Last wake-up word set that both compiled and reloaded; lets setWakeUpWord skip a rebuild
	 * when asked for the same words.
	 */
	private HashSet<String> wakeUpWords = new HashSet<String>();
	private Context context;

	public AltemexOfflineEngine(Context context) {
		this.context = context.getApplicationContext();
		// getFilesDir plus a separator, so file names can be appended directly, e.g. '<files>/' +
		// 'asrfix.dat'.
		filePath = context.getFilesDir() + File.separator;
		SdkLogMgr.d("filePath:" + filePath);
	}

	public AltemexOfflineEngine(Context context, String sodfilePath) {
		this.context = context.getApplicationContext();
		// Used as given, and file names are concatenated straight onto it. The path must end with
		// a separator, or 'dir' + 'grammar.dat' becomes 'dirgrammar.dat'.
		filePath = sodfilePath;
		SdkLogMgr.d("filePath2:" + filePath);
	}

	/**
	 * Returns false if either asset copy or the native initialize fails; a nonzero compile handle
	 * is only created when offline compiling is on.
	 */
	public boolean init() {
		try {
			SdkLogMgr.d("startInit");
			boolean copyModelAndGrammer = copyModelAndGrammer();
			if (copyModelAndGrammer) {
				int ret = 0;
				// Recognizer option 12 is set before UalOFAInitialize; its return code is only
				// logged and does not stop init.
				ret = jniAsrFix.UalOFASetOptionInt(12, 1);
				SdkLogMgr.d("optionReturnCode:" + ret);
				// 初始化识别器
				ret = jniAsrFix.UalOFAInitialize(filePath, filePath
						+ GRAMMER_FILE_NAME);
				SdkLogMgr.d("UalOFAInitialize:" + ret);
				if (ret == 0) {
					String version = jniAsrFix.UalOFAGetVersion();
					// An empty version string leaves the previously stored engine version
					// unchanged.
					AsrRuntimeParams.setOfflineEngineVersion(version);
					SdkLogMgr.d("UalOFAGetVersion:" + version +",scheme:"+jniAsrFix.UalOFAGetEncryptionScheme());
					// When offline compile is off, compileHandle stays 0 and every
					// compile-dependent method returns false.
					if (AsrRuntimeParams.isUseOfflineCompile()) {
						// 初始化编译句柄
						compileHandle = jniAsrFix
								.UalOFAInitializeUserDataCompiler(filePath);
						// Option 800 gets the configured offline language. loadJsgf and
						// insertVocab set it again before each compile, so a language change
						// between calls is picked up there.
						if (compileHandle != 0) {
							int compilerOptionRet = jniAsrFix
									.UalOFAGrammarCompilerSetOptionInt(
											compileHandle, 800,
											AsrRuntimeParams.getOfflineLanguage());
							SdkLogMgr.d("optionReturnCode2:"
									+ compilerOptionRet);
						}
					}
					SdkLogMgr.d("compileHandle:" + compileHandle);
					init = true;
					// Set only after init has become true; a nonzero return here does not make
					// init fail.
					int bunchFrameRet = jniAsrFix.UalOFASetOptionInt(900,
							AsrRuntimeParams.getBunchFrame());
					SdkLogMgr.d("optionReturnCode2:"
							+ bunchFrameRet);
					return true;
				}
			}
			// Reached only when the copy failed or initialize returned nonzero; init stays false.
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean copyModelAndGrammer() {
		// The model is copied first; if that fails, the grammar copy is not attempted.
		boolean result = AssetsUtils.copyAssetsFile(context, MODEL_FILE_NAME,
				filePath + MODEL_FILE_NAME, true);
		if (!result) {
			return false;
		}
		return AssetsUtils.copyAssetsFile(context, GRAMMER_FILE_NAME, filePath
				+ GRAMMER_FILE_NAME, true);
	}

	public boolean startAsr(RecordThread recordThread, boolean wakeUp,
			String grammarName, boolean oneShot) {
		SdkLogMgr.d("AltemexOfflineEngine startAsr:" + init);
		if (init) {
			// offlineAsrThread is cleared only by cancelAsr (also reached from release), so a
			// second start without a cancel in between returns false.
			if (offlineAsrThread != null) {
				SdkLogMgr.d("AltemexOfflineEngine double startAsr");
				return false;
			} else {
				// The thread is stored before its own startAsr runs, so even when that start
				// returns false the slot stays taken until cancelAsr.
				offlineAsrThread = new OfflineAsrThread(jniAsrFix, oneShot);
				return offlineAsrThread.startAsr(wakeUp, grammarName,
						recordThread);
			}

		}
		return false;
	}
	
	/*
	 * 取消识别
	 */
	public void cancelAsr() {
		SdkLogMgr.d("AltemexOfflineEngine cancelAsr:" + init);
		if (init) {
			try {
				if (offlineAsrThread != null) {
					offlineAsrThread.cancelAsr();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared in finally so that a throwing cancel still frees the slot for the next
				// startAsr.
				offlineAsrThread = null;
			}
		}
	}

	/*
	 * 设置离线唤醒词
	 */
	public boolean setWakeUpWord(HashSet<String> words) {
		SdkLogMgr.d("setWakeUpWord:" + Arrays.asList(words)
				+ ",init:" + init + ",compileHandle:" + compileHandle);

		// Equal size plus containsAll means the same set. This check runs before the init test, so
		// an identical set returns true even before init, and an empty set matches the initially
		// empty stored set.
		if (wakeUpWords.size() == words.size()
				&& wakeUpWords.containsAll(words)) {
			SdkLogMgr.d("setWakeUpWord same wake up words");
			return true;
		}
		if (init && compileHandle != 0) {
			// 生成唤醒词语法
			String jsgfContent = WakeupGrammar.buildJsgf(words);
			// 编译自定义数据
			int compileRet = jniAsrFix.UalOFACompileUserData(compileHandle,
					jsgfContent, "", filePath + GRAMMER_FILE_NAME);
			// 重载唤醒词语法编译库
			int reloadRet = jniAsrFix.UalOFAReLoadGrammar(filePath
					+ GRAMMER_FILE_NAME);
			SdkLogMgr.d("setWakeUpWord ret:" + compileRet + ",ret2:" + reloadRet);
			// Both steps must return 0 before the stored set is replaced. On any failure the old
			// set remains, so calling again with the same words retries the compile.
			if (compileRet == 0 && reloadRet == 0) {
				wakeUpWords.clear();
				wakeUpWords.addAll(words);
				return true;
			}
		}
		return false;
	}

	public boolean loadGrammer(String grammerFile) {
		SdkLogMgr.d("loadGrammer:" + grammerFile + ",init:" + init);
		if (init) {
			// Needs only init, not the compiler, and takes any grammar path.
			int ret = jniAsrFix.UalOFAReLoadGrammar(grammerFile);
			SdkLogMgr.d("loadGrammer ret :" + ret);
			if (ret == 0) {
				return true;
			}
		}
		return false;
	}

	public boolean loadJsgf(String jsgfFile) {
		SdkLogMgr.d("loadJsgf:" + jsgfFile + ",init:" + init);
		if (init && compileHandle != 0) {
			SdkLogMgr.d("loadJsgf compileHandle :" + compileHandle);
			int compilerOptionRet = jniAsrFix
					.UalOFAGrammarCompilerSetOptionInt(compileHandle, 800,
							AsrRuntimeParams.getOfflineLanguage());
			SdkLogMgr.d("UalOFAGrammarCompilerSetOptionInt:"
					+ compilerOptionRet);
			int ret = jniAsrFix.UalOFALoadCompiledJsgf(compileHandle, jsgfFile);
			SdkLogMgr.d("loadJsgf ret :" + ret);
			if (ret == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 1、将词条格式化为jsgf格式； 2、动态编译，加载热词语法
	 * 
	 * @param dynamicWords
	 *            动态词条
	 */
	public boolean insertVocab(String nameType,
			Map<String, List<String>> dynamicWords) {
		SdkLogMgr.d("insertVocab:" + nameType + ",init:" + init
				+ ",compileHandle:" + compileHandle);
		// Without a compiler nothing is built, and the call returns false.
		if (!init || compileHandle == 0) {
			return false;
		}
		// 生成jsgf格式热词词条
		StringBuffer buffer = new StringBuffer();
		// Each entry becomes one tagged block from getVocabString, and blocks are joined by
		// newlines in map iteration order. An empty map compiles an empty string.
		for (Map.Entry<String, List<String>> entry : dynamicWords.entrySet()) {
			String vocab = getVocabString(entry.getKey(), entry.getValue());
			buffer.append(vocab + "\n");
		}
		String vocabContent = buffer.toString();

		int compilerOptionRet = jniAsrFix.UalOFAGrammarCompilerSetOptionInt(
				compileHandle, 800, AsrRuntimeParams.getOfflineLanguage());
		SdkLogMgr.d("UalOFAGrammarCompilerSetOptionInt:"
				+ compilerOptionRet);
		int ret = jniAsrFix.UalOFACompileDynamicUserData(compileHandle,
				vocabContent, nameType);
		SdkLogMgr.d("ret:" + ret + ",vocabContent:" + vocabContent);
		if (ret == 0) {
			return true;
		}
		return false;
	}

	private String getVocabString(String name, List<String> value) {
		StringBuffer vocab = new StringBuffer();
		// Example: name 'contact' with values ['Tom','Ann'] gives
		// '<contact>\nTom\nAnn\n</contact>'. An empty list gives the two tags separated by one
		// newline.
		vocab.append("<" + name + ">");
		vocab.append("\n");
		for (int i = 0; i < value.size(); i++) {
			vocab.append(value.get(i));
			vocab.append("\n");
		}
		vocab.append("</" + name + ">");
		SdkLogMgr.d("getVocabString --> vocab = ", vocab.toString());
		return vocab.toString();
	}

	public HashSet<String> getWakeUpWord() {
		// Returns the field itself, so changes made by a caller alter the set that setWakeUpWord
		// compares against.
		return wakeUpWords;
	}

	/**
	 * 释放
	 */
	public void release() {
		SdkLogMgr.d("release:" + init);
		if (init) {
			try {
				// Cancelling first stops the recognition thread before the native engine it was
				// given is released.
				cancelAsr();
				if (compileHandle != 0) {
					// The compiler is freed before the recognizer.
					jniAsrFix.UalOFAReleaseUserDataCompiler(compileHandle);
				}
				jniAsrFix.UalOFARelease();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Reset in finally so that even after a throwing release the gates close and later
				// calls return false.
				compileHandle = 0;
				init = false;
			}
		}
	}

}
