package cn.altemex.vpr;

/**
 * One enrolled voiceprint: the user name and its 512-float vector.
 */
public class VprRegister {
    private String name;
    private float[] data;

    public VprRegister(String name, float[] data) {
        this.name = name;
        // The array is kept by reference, so later changes by the caller show through getData.
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public float[] getData() {
        return data;
    }
}
