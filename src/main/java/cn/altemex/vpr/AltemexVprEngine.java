/*
 * Wraps a native voice-print library driven through numeric handles, where 0 means a handle was
 * not created or has been cleared. init copies the bundled "vpr" asset folder into app storage,
 * points the copied XML configs at the copied model files, then creates a base handle and a
 * session handle from it. Each enrollment, identification or verification opens one instance on
 * that session, feeds it 16-bit samples, stops it to read a VPRResult and resets the session.
 * Enrollment spans startRegister, register and stopRegister (or cancelRegister), and its vector is
 * saved to a VprRegisterList. release frees the session before the base.
 */
package cn.altemex.vpr;

import android.content.Context;

import android.text.TextUtils;

import cn.altemex.vpr.lib.InstanceInput;
import cn.altemex.vpr.lib.VPRResult;
import cn.altemex.vpr.lib.Vpr;

import com.altemex.utils.FileUtils;
import com.altemex.sdk.utils.AssetsUtils;
import com.altemex.sdk.utils.SdkLogMgr;

import java.io.File;
import java.util.List;

public class AltemexVprEngine {
    private static final String TAG = "AltemexVprEngine";
    private Context context;

    private String path;
    private String dataPath;

    /**
     * The session handle is built from the base handle, and each instance handle is built from the
     * session handle.
     */
    private Vpr vpr = new Vpr();
    private long baseHandle = 0;
    private long sessionHandle = 0;
    /**
     * Shared by enrollment, identification and verification; every path that stops an instance
     * sets it back to 0, so a nonzero value means a run is open.
     */
    private long instanceHandle = 0;



    private String extractorPath;
    private String meanPath;
    private String noisePath;
    private String pldaPath;
    private String tnormPath;
    private String znormPath;
    private String fepPath;
    private String baseXmlPath;
    private String sessionXmlPath;

    /**
     * Loaded from dataPath when the engine is built, so users enrolled in earlier runs are known
     * before init.
     */
    private VprRegisterList vprRegisterList;

    /**
     * Set by startRegister and read by stopRegister as the name to save the enrolled vector under.
     */
    private String registerName;

    public AltemexVprEngine(Context context) {
        this.context = context.getApplicationContext();
        // path receives the copied model and config files; dataPath holds one file per enrolled
        // user.
        path = context.getFilesDir()+ File.separator+"vpr"+File.separator;
        dataPath = context.getFilesDir()+File.separator+"vprdata"+File.separator;
        SdkLogMgr.d(TAG, "path:" + path+",dataPath:"+dataPath);
        vprRegisterList = new VprRegisterList(dataPath);
    }

    public boolean init(){
        if(copyXmlAndModel()) {
            // The XML files must be rewritten before createBase reads them, because they name the
            // model files without their directory.
            replaceXml();
            baseHandle = vpr.createBase(baseXmlPath);
            SdkLogMgr.d(TAG, "baseHandle:" + baseHandle);
            if(baseHandle!=0){
                sessionHandle = vpr.createSession(baseHandle, sessionXmlPath);
                SdkLogMgr.d(TAG, "sessionHandle:" + sessionHandle);
                if(baseHandle!=0&&sessionHandle!=0){
                    return true;
                }
            }
        }
        return false;
    }

    // Session mode 1: enrollment
    public boolean startRegister(String registerName){
        // Needs a successful init. A name already in the list is refused before any instance
        // opens, and mode 1 opens an enrollment run.
        if(sessionHandle!=0){
            if(vprRegisterList.isExistName(registerName)){
                return false;
            }
            this.registerName = registerName;
            InstanceInput instanceInput = new InstanceInput();
            instanceInput.setMode(1);
            instanceHandle = vpr.startSession(sessionHandle,instanceInput);
            SdkLogMgr.d(TAG, "instanceHandle:" + instanceHandle);
            if(instanceHandle!=0){
                return true;
            }
        }
        return false;
    }

    /**
     * May be called several times within one enrollment, each call feeding another chunk of audio.
     * Null or empty audio returns false without touching the instance, and only a native result of
     * 0 counts as success.
     */
    public boolean register(byte[] audio){
        if(instanceHandle!=0&&audio!=null&&audio.length>0){
            short[] samples = FileUtils.bytesToShorts(audio);
            int result = vpr.resumeSession(instanceHandle,samples ,samples.length);
            SdkLogMgr.d(TAG, "register:"+result);
            if(result == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when stop and reset both return 0, enroll_result is 1 and the vector was
     * written; a name whose file already exists also gives false.
     */
    public boolean stopRegister(){
        if(instanceHandle!=0){
            VPRResult result = new VPRResult();
            int stopResult = vpr.stopSession(instanceHandle,result);
            // The reset runs even when the stop failed, so the session can take a new instance
            // afterwards.
            int resetResult=vpr.resetSession(sessionHandle);
            SdkLogMgr.d(TAG, "result:"+stopResult+",result2:"+resetResult);
            // Cleared before the results are checked, so a failed enrollment still lets the next
            // startRegister begin.
            instanceHandle = 0;
            if(stopResult==0&&
                    resetResult==0) {
                if (result.getEnroll_result() == 1) {
                    if(vprRegisterList.saveRegister(registerName, result.getEnroll_ivector())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Closes an open enrollment without saving anything; with no open instance it does nothing.
     */
    public void cancelRegister() {
        if(instanceHandle!=0){
            VPRResult result = new VPRResult();
            int stopResult = vpr.stopSession(instanceHandle,result);
            int resetResult=vpr.resetSession(sessionHandle);
            SdkLogMgr.d(TAG, "cancelRegister result:"+stopResult+",result2:"+resetResult);
            instanceHandle = 0;
        }
    }

    // Session mode 3: identify the speaker among all registered users
    public VPRResult identifyUser(byte[] audio){
        // Returns null when init has not succeeded, when the audio is null or empty, when nobody
        // is enrolled, or when any native step fails.
        if(sessionHandle!=0&&audio!=null&&audio.length>0){
            if(vprRegisterList.getCount()>0){
                SdkLogMgr.d(TAG, "sessionHandle:" + sessionHandle);
                InstanceInput instanceInput = new InstanceInput();
                instanceInput.setMode(3);
                // All enrolled vectors go in as one flat array plus a count; with three users the
                // array holds 1536 floats, 512 per user.
                instanceInput.setIvector_amount(vprRegisterList.getCount());
                instanceInput.setIvector(vprRegisterList.getAllData());
                instanceHandle = vpr.startSession(sessionHandle,instanceInput);
                SdkLogMgr.d(TAG, "instanceHandle:" + instanceHandle);
                if(instanceHandle!=0){
                    short[] samples = FileUtils.bytesToShorts(audio);
                    int resumeResult = vpr.resumeSession(instanceHandle, samples, samples.length);
                    SdkLogMgr.d(TAG, "resumeSession:"+resumeResult);
                    if(resumeResult==0){
                        // On success the scores come back in vprResult, which is returned only if
                        // the reset also returned 0.
                        VPRResult vprResult = new VPRResult();
                        int stopResult = vpr.stopSession(instanceHandle, vprResult);
                        int resetResult = vpr.resetSession(sessionHandle);
                        SdkLogMgr.d(TAG, "stopSession:"+stopResult+",resetSession:"+resetResult);
                        instanceHandle = 0;
                        if(stopResult == 0&&
                                resetResult == 0){
                            return vprResult;
                        }
                    }else{
                        // When feeding fails, the instance is still stopped and the session reset,
                        // so a later call can open a new instance.
                        vpr.stopSession(instanceHandle, new VPRResult());
                        vpr.resetSession(sessionHandle);
                        instanceHandle = 0;
                    }
                }

            }
        }
        return null;
    }


    // Session mode 2: 1:1 verification against one registered user
    public VPRResult checkUser(byte[] audio, String checkUserName) {
        // The name is matched exactly against the in-memory list; an unknown name returns null
        // before any instance opens. Mode 2 is given only that user's vector.
        VprRegister vprRegister = vprRegisterList.getVprRegisterByName(checkUserName);
        if(sessionHandle!=0&&vprRegister!=null){
                SdkLogMgr.d(TAG, "sessionHandle:" + sessionHandle);
                InstanceInput instanceInput = new InstanceInput();
                instanceInput.setMode(2);
                instanceInput.setIvector_amount(1);
                instanceInput.setIvector(vprRegister.getData());
                instanceHandle = vpr.startSession(sessionHandle,instanceInput);
                SdkLogMgr.d(TAG, "instanceHandle:" + instanceHandle);
                if(instanceHandle!=0){
                    // audio is not checked for null or empty here, unlike identifyUser.
                    short[] samples = FileUtils.bytesToShorts(audio);
                    int resumeResult = vpr.resumeSession(instanceHandle, samples, samples.length);
                    SdkLogMgr.d(TAG, "resumeSession:"+resumeResult);
                    if(resumeResult==0){
                        VPRResult vprResult = new VPRResult();
                        int stopResult = vpr.stopSession(instanceHandle, vprResult);
                        int resetResult = vpr.resetSession(sessionHandle);
                        SdkLogMgr.d(TAG, "stopSession:"+stopResult+",resetSession:"+resetResult);
                        instanceHandle = 0;
                        if(stopResult == 0&&
                                resetResult == 0){
                            return vprResult;
                        }
                    }else{
                        vpr.stopSession(instanceHandle, new VPRResult());
                        vpr.resetSession(sessionHandle);
                        instanceHandle = 0;
                    }
                }
        }
        return null;
    }

    /**
     * Copies the "vpr" asset folder into path and returns the copy helper's result; init stops
     * when it is false.
     */
    private boolean copyXmlAndModel(){
        boolean res = AssetsUtils.copyAssetsFolder(context,"vpr",path,true);
        SdkLogMgr.d(TAG, "copyXmlAndModel:" + res);
        return res;
    }



    /**
     * Scans the copied files by substring of their full path, so if two files match a name, the
     * one listed last wins. The bare names in the XML text are then replaced with those full
     * paths, for example "plda.dat" becomes the absolute path of the copied plda.dat, and both
     * files are rewritten in place.
     */
    private void replaceXml(){
        File file = null;
        File[] fileList = new File(path).listFiles();
        for(int i=0;i<fileList.length;i++){
            file=fileList[i];
            if(file.getPath().contains("extractor.dat")){
                extractorPath = file.getPath();
            }
            if(file.getPath().contains("mean.dat")){
                meanPath = file.getPath();
            }
            if(file.getPath().contains("noise.dat")){
                noisePath = file.getPath();
            }
            if(file.getPath().contains("plda.dat")){
                pldaPath = file.getPath();
            }
            if(file.getPath().contains("tnorm.dat")){
                tnormPath = file.getPath();
            }
            if(file.getPath().contains("znorm.dat")){
                znormPath = file.getPath();
            }
            if(file.getPath().contains("fep.ini")){
                fepPath= file.getPath();
            }
            if(file.getPath().contains("BaseHandle.xml")){
                baseXmlPath = file.getPath();
            }
            if(file.getPath().contains("SessionHandle.xml")){
                sessionXmlPath = file.getPath();
            }
        }
        SdkLogMgr.d(TAG, "extractorPath:" + extractorPath);
        SdkLogMgr.d(TAG, "meanPath:" + meanPath);
        SdkLogMgr.d(TAG, "noisePath:" + noisePath);
        SdkLogMgr.d(TAG, "pldaPath:" + pldaPath);
        SdkLogMgr.d(TAG, "tnormPath:" + tnormPath);
        SdkLogMgr.d(TAG, "znormPath:" + znormPath);
        SdkLogMgr.d(TAG, "fepPath:" + fepPath);
        SdkLogMgr.d(TAG, "baseXmlPath:" + baseXmlPath);
        SdkLogMgr.d(TAG, "sessionXmlPath:" + sessionXmlPath);
        String baseXmlStr = FileUtils.readFile(baseXmlPath);
        String sessionXmlStr = FileUtils.readFile(sessionXmlPath);
        SdkLogMgr.d(TAG, "baseXmlStr:" + baseXmlStr);
        SdkLogMgr.d(TAG, "sessionXmlStr:" + sessionXmlStr);
        // Point the model references in the XML configs at the copied files
        baseXmlStr = baseXmlStr.replace("extractor.dat", extractorPath)
                .replace("plda.dat", pldaPath)
                .replace("znorm.dat",znormPath)
                .replace("tnorm.dat",tnormPath)
                .replace("noise.dat", noisePath)
                .replace("mean.dat", meanPath);
        // The session config refers only to the front-end ini file.
        sessionXmlStr = sessionXmlStr.replace("fep.ini", fepPath);
        FileUtils.writeText(baseXmlPath, baseXmlStr);
        FileUtils.writeText(sessionXmlPath, sessionXmlStr);
        SdkLogMgr.d(TAG, "replaceXml end");
    }

    public int getVprRegisterCount(){
        return vprRegisterList.getCount();
    }

    /**
     * Returns the register list's own List object, so changes made through it change the engine's
     * list.
     */
    public List<VprRegister> getVprRegisterList(){
        return vprRegisterList.getList();
    }

    public boolean isExistName(String name){
        return vprRegisterList.isExistName(name);
    }

    public void deleteVprRegister(String name) {
        // A null or empty name is ignored.
        if (TextUtils.isEmpty(name))
            return;
        VprRegister found = null;
        for(VprRegister vprRegister : vprRegisterList.getList()) {
            if (vprRegister.getName().equals(name)) {
                found = vprRegister;
                break;
            }
        }
        // The removal happens after the loop, because removing from the list while iterating it
        // with for-each would throw ConcurrentModificationException. An unknown name changes
        // nothing.
        if(found != null){
            vprRegisterList.removeVprRegister(found);
        }
    }


    /**
     * The handles are zeroed in finally, so later calls see the engine as uninitialised even if a
     * release throws.
     */
    public void release(){
        SdkLogMgr.d(TAG, "release");
        try {
            // The session is released first because it was created from the base handle.
            if (sessionHandle != 0) {
                int sessionResult = vpr.releaseSession(sessionHandle);
                SdkLogMgr.d(TAG, "releaseSession:" + sessionResult);
            }
            if (baseHandle != 0) {
                int baseResult = vpr.releaseBase(baseHandle);
                SdkLogMgr.d(TAG, "releaseBase:" + baseResult);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            sessionHandle = 0;
            baseHandle = 0;
        }
    }

}
