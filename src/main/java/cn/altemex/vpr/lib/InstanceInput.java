/*
 * Holds the settings and enrolled data handed to Vpr.startSession for a native voice session: a
 * mode, an ivector array with its count and length, and z-norm parameters with their length.
 */
package cn.altemex.vpr.lib;

public class InstanceInput {
    public int mode = 1;
    public int ivector_amount = 1;
    public int ivector_dim = 512;
    public int param_dim = 2;
    /**
     * Sized to match the default ivector_dim of 512; setIvector replaces the array without
     * touching ivector_dim, so callers keep the two in step.
     */
    public float[] ivector = new float[512];
    public float[] znorm_param = new float[2];

    public InstanceInput() {

    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getIvector_amount() {
        return ivector_amount;
    }

    public void setIvector_amount(int ivector_amount) {
        this.ivector_amount = ivector_amount;
    }

    public int getIvector_dim() {
        return ivector_dim;
    }

    public void setIvector_dim(int ivector_dim) {
        this.ivector_dim = ivector_dim;
    }

    public int getParam_dim() {
        return param_dim;
    }

    public void setParam_dim(int param_dim) {
        this.param_dim = param_dim;
    }

    public float[] getIvector() {
        return ivector;
    }

    public void setIvector(float[] ivector) {
        this.ivector = ivector;
    }

    public float[] getZnorm_param() {
        return znorm_param;
    }

    public void setZnorm_param(float[] znorm_param) {
        this.znorm_param = znorm_param;
    }
}
