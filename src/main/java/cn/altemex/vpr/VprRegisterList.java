/*
 * Keeps the enrolled voice vectors in an in-memory list, mirrored by one file per user in a
 * directory, where the file name is the user name. The constructor loads existing files,
 * saveRegister writes a file and then adds an entry, and removeVprRegister drops an entry and
 * deletes its file. getAllData packs every vector into one array for the engine.
 */
package cn.altemex.vpr;

import com.altemex.utils.FileUtils;
import com.altemex.sdk.utils.SdkLogMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VprRegisterList {
    private static final String TAG = "VprRegisterList";
    private List<VprRegister> list = new ArrayList<VprRegister>();
    private String path;

    public VprRegisterList(String path){
        SdkLogMgr.d(TAG, "path:" + path);
        this.path = path;
        File datapath = new File(path);
        // A missing directory is created, and nothing is loaded.
        if(!datapath.exists()){
            datapath.mkdirs();
        }else{
            File[] fileList = datapath.listFiles();
            if(fileList!=null&&fileList.length>0) {
                for (int i = 0; i < fileList.length; i++) {
                    File file = fileList[i];
                    String filename = file.getName();
                    float[] data = FileUtils.readFloats(file.getPath());
                    // Files that cannot be read or do not hold exactly 512 floats are skipped, so
                    // they never become users.
                    if (data != null && data.length == 512) {
                        list.add(new VprRegister(filename, data));
                    }
                }
            }
        }
    }

    public List<VprRegister> getList(){
        return list;
    }

    /**
     * path ends with a separator, so the file name is just the user name. An existing file blocks
     * the save. The entry is added to the list only when writeFloats succeeded.
     */
    public boolean saveRegister(String name,float[] data){
        boolean res = false;
        try {
            String namepath=path+name;
            File file = new File(namepath);
            if(file.exists()){
                return false;
            }
            res = FileUtils.writeFloats(namepath,data);
            if(res){
                list.add(new VprRegister(name,data));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Checks only the in-memory list, with an exact, case-sensitive match.
     */
    public boolean isExistName(String name){
        boolean res = false;
        for(VprRegister vprRegister : list){
            if(vprRegister.getName().equals(name)){
                res = true;
                break;
            }
        }
        return res;
    }

    public void removeVprRegister(VprRegister vprRegister){
        list.remove(vprRegister);
        String namepath=path+vprRegister.getName();
        File file = new File(namepath);
        // The file is deleted only when it exists as a regular file; the list entry is removed
        // either way.
        if(file.exists()&&file.isFile()){
            file.delete();
        }
    }

    // Concatenates all vectors, each placed at a 512-float slot
    public float[] getAllData(){
        // Shifting left by 9 multiplies by 512, so two users give 1024 floats, with the second
        // vector starting at offset 512.
        float[] data = new float[list.size()<<9];
        int index = 0;
        for(VprRegister vprRegister : list){
            System.arraycopy(vprRegister.getData(),0,data,index<<9,vprRegister.getData().length);
            index++;
        }
        return data;
    }

    public int getCount(){
        return list.size();
    }

    /**
     * Returns the first exact name match, or null.
     */
    public VprRegister getVprRegisterByName(String name){
        VprRegister found = null;
        for(VprRegister vprRegister : list){
            if(vprRegister.getName().equals(name)){
                found = vprRegister;
                break;
            }
        }
        return found;
    }
}
