package cn.altemex.vpr.lib;

/**
 * Thin JNI wrapper. The longs from createBase and createSession are native addresses. Each must go
 * back through releaseBase or releaseSession, because nothing in this class frees them.
 */
public class Vpr {
    static {
        // Runs once at class load and throws UnsatisfiedLinkError if libvpr cannot be found.
        System.loadLibrary("vpr");
    }

    /**
     * create vprBase instance and return VprBase address;
     * 
     * @param vprDirPath
     * @return VprBase address
     */
    public native long createBase(String vprDirPath);

    /**
     * release vprBase through VprBase address
     * 
     * @param vprBaseAddr
     */
    public native int releaseBase(long vprBaseAddr);

    /**
     * create vpr session and return VprSession address
     * 
     * @param vprBaseAddr
     * @param sessionParams
     * @return VprSession address
     */
    public native long createSession(long vprBaseAddr, String sessionParams);

    /**
     * release vpr session
     * 
     * @param vprSesisonAddr
     */
    public native int releaseSession(long vprSesisonAddr);

    /**
     * start session with sessionInfo
     * 
     * @param vprSessionAddr
     * @param input
     */
    public native long startSession(long vprSessionAddr, InstanceInput input);

    /**
     * write audio data
     * 
     * @param vprSessionAddr
     * @param basData
     * @param size
     */
    public native int resumeSession(long vprSessionAddr, short[] basData, int size);

    /**
     * stop session and fill in the vpr result
     * 
     * @param vprSessionAddr
     * @param result
     */
    public native int stopSession(long vprSessionAddr, VPRResult result);

    /**
     * reset session
     * 
     * @param vprSessionAddr
     */
    public native int resetSession(long vprSessionAddr);

}
