package com.altemex.sdk.asr.offline;

/**
 * Holds a detected wake-up word with its local and network scores and its timing values.
 */
public class WakeUpWord {
	/**
	*  本地识别得分
	*/
	private double localScore;
	/**
	*  网络唤醒唤醒词得分
	*/
	private double netWakeUpScore;
	
	/**
	*  唤醒词
	*/
	private String wakeUpWord;
	
	/**
	 * 唤醒词起始时间
	 */
	private int utteranceStartTime = 0;
	/**
	 * 唤醒词结束时间
	 */
	private int utteranceEndTime = 0;
	/**
	 * 唤醒词时长
	 */
	private int utteranceTime = 0;
	/**
	 * 延时时间
	 */
	private int delayTime = 0;

	/**
	 * The network score starts at zero until set separately; the timing fields start at zero.
	 */
	public WakeUpWord(String wokeUpWord,double localScore)
	{
		this.wakeUpWord = wokeUpWord;
		this.localScore = localScore;
		this.netWakeUpScore = 0;
	}
	/**
	 * @return localScore
	 */
	public double getLocalScore() {
		return localScore;
	}
	/**
	 * @param localScore 要设置的 localScore
	 */
	public void setLocalScore(double localScore) {
		this.localScore = localScore;
	}
	/**
	 * @return netWakeUpScore
	 */
	public double getNetWakeUpScore() {
		return netWakeUpScore;
	}
	/**
	 * @param netWakeUpScore 要设置的 netWakeUpScore
	 */
	public void setNetWakeUpScore(double netWakeUpScore) {
		this.netWakeUpScore = netWakeUpScore;
	}
	/**
	 * @return wakeUpWord
	 */
	public String getWakeUpWord() {
		return wakeUpWord;
	}
	/**
	 * @param wakeUpWord 要设置的 wakeUpWord
	 */
	public void setWakeUpWord(String wakeUpWord) {
		this.wakeUpWord = wakeUpWord;
	}
	/**
	 * @return utteranceStartTime
	 */
	public int getUtteranceStartTime() {
		return utteranceStartTime;
	}
	/**
	 * @param utteranceStartTime 要设置的 utteranceStartTime
	 */
	public void setUtteranceStartTime(int utteranceStartTime) {
		this.utteranceStartTime = utteranceStartTime;
	}
	/**
	 * @return utteranceEndTime
	 */
	public int getUtteranceEndTime() {
		return utteranceEndTime;
	}
	/**
	 * @param utteranceEndTime 要设置的 utteranceEndTime
	 */
	public void setUtteranceEndTime(int utteranceEndTime) {
		this.utteranceEndTime = utteranceEndTime;
	}
	/**
	 * @return utteranceTime
	 */
	public int getUtteranceTime() {
		return utteranceTime;
	}
	/**
	 * @param utteranceTime 要设置的 utteranceTime
	 */
	public void setUtteranceTime(int utteranceTime) {
		this.utteranceTime = utteranceTime;
	}
	/**
	 * @return delayTime
	 */
	public int getDelayTime() {
		return delayTime;
	}
	/**
	 * @param delayTime 要设置的 delayTime
	 */
	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}
}
