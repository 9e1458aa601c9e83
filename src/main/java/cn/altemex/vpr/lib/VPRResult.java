/*
 * Receives the outcome of a native voice session: Vpr.stopSession is given an instance to fill
 * with enrollment, verification and identification codes, a score, an enrolled ivector and z-norm
 * parameters, which callers then read through the getters.
 */
package cn.altemex.vpr.lib;

public class VPRResult {
    public int enroll_result = 1;
    public int verification_result = 1;
    public int mode = -1;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getEnroll_result() {
        return enroll_result;
    }

    public void setEnroll_result(int enroll_result) {
        this.enroll_result = enroll_result;
    }

    public int getVerification_result() {
        return verification_result;
    }

    public void setVerification_result(int verification_result) {
        this.verification_result = verification_result;
    }

    public int getIdentification_result() {
        return identification_result;
    }

    public void setIdentification_result(int identification_result) {
        this.identification_result = identification_result;
    }

    public float[] getEnroll_ivector() {
        return enroll_ivector;
    }

    public void setEnroll_ivector(float[] enroll_ivector) {
        this.enroll_ivector = enroll_ivector;
    }

    public float[] getZnorm_param() {
        return znorm_param;
    }

    public void setZnorm_param(float[] znorm_param) {
        this.znorm_param = znorm_param;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    /**
     * Initial values are identification -1, score -100.0, a 512-float ivector and 2 z-norm floats;
     * together with enroll_result 1, verification_result 1 and mode -1 above, these are what a
     * caller reads for any field left unset.
     */
    public int identification_result = -1;
    public float[] enroll_ivector = new float[512];
    public float[] znorm_param = new float[2];
    public float score = -100.0F;

}
