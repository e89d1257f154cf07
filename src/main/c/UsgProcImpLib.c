/*
 * UsgProcImpLib: the native image processing that lt.Garvavo.UsgfA.UsgProcBImp (B-mode frame
 * averaging, rejection, speckle reduction, log string) and UsgProcPWImp (PW spectrum sweep)
 * declare. Plain C and JNI only.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>

/* Last message of the library, read by UsgProcImpLibLogStringGet. */
static char logText[256] = "";

/* Work planes of the speckle filter, kept between frames of the same size. */
static float *planes = NULL;
static int planeSize = 0;

static jint minLength(JNIEnv *env, jbyteArray array, jint n) {
    jint length = (*env)->GetArrayLength(env, array);
    return n < length ? n : length;
}

/*
 * Gray levels at or below r become black, at or above 255 - r white, and the levels between are
 * stretched over 0..255 in 10-bit fixed point, like the Java twins.
 */
JNIEXPORT void JNICALL Java_lt_Garvavo_UsgfA_UsgProcBImp_Rejection2(JNIEnv *env, jobject self,
        jbyteArray frameData, jint pixelCount, jint minDiff) {
    if (frameData == NULL || minDiff <= 0) return;
    jint n = minLength(env, frameData, pixelCount);
    int high = 255 - minDiff;
    int coef = high - minDiff > 0 ? (255 << 10) / (high - minDiff) : 0;
    jbyte *frame = (*env)->GetByteArrayElements(env, frameData, NULL);
    for (jint i = 0; i < n; i++) {
        int v = (unsigned char) frame[i];
        if (v <= minDiff) frame[i] = 0;
        else if (v >= high) frame[i] = (jbyte) 255;
        else frame[i] = (jbyte) (((v - minDiff) * coef) >> 10);
    }
    (*env)->ReleaseByteArrayElements(env, frameData, frame, 0);
}

/*
 * Running average: tmpAvg becomes the mean of the frames so far while fewer than frameCount have
 * arrived (frameCount is the caller's count so far), then moves 1/frameCount towards each frame.
 */
JNIEXPORT void JNICALL Java_lt_Garvavo_UsgfA_UsgProcBImp_Avg2(JNIEnv *env, jobject self,
        jbyteArray frameData, jbyteArray tmpAvg, jint pixelCount, jint frameCount) {
    if (frameData == NULL || tmpAvg == NULL) return;
    jint n = minLength(env, tmpAvg, minLength(env, frameData, pixelCount));
    int k = frameCount > 1 ? frameCount : 1;
    jbyte *frame = (*env)->GetByteArrayElements(env, frameData, NULL);
    jbyte *avg = (*env)->GetByteArrayElements(env, tmpAvg, NULL);
    for (jint i = 0; i < n; i++) {
        int a = (unsigned char) avg[i];
        avg[i] = (jbyte) ((a * (k - 1) + (unsigned char) frame[i] + k / 2) / k);
    }
    (*env)->ReleaseByteArrayElements(env, tmpAvg, avg, 0);
    (*env)->ReleaseByteArrayElements(env, frameData, frame, JNI_ABORT);
}

/* The filter's planes are sized by the frame on the first call, so creating needs no work. */
JNIEXPORT void JNICALL Java_lt_Garvavo_UsgfA_UsgProcBImp_SpeckleFilterCreate(JNIEnv *env, jobject self,
        jint windowSize) {
}

JNIEXPORT void JNICALL Java_lt_Garvavo_UsgfA_UsgProcBImp_SpeckleFilterDestroy(JNIEnv *env, jobject self) {
    free(planes);
    planes = NULL;
    planeSize = 0;
}

/* Modes 0 to 3 are the frame layouts the caller sizes its work buffer for. */
JNIEXPORT jint JNICALL Java_lt_Garvavo_UsgfA_UsgProcBImp_SpeckleFilterIsSupported(JNIEnv *env, jobject self,
        jint mode) {
    return mode >= 0 && mode <= 3 ? 1 : 0;
}

static int compareFloats(const void *a, const void *b) {
    float x = *(const float *) a, y = *(const float *) b;
    return x < y ? -1 : (x > y ? 1 : 0);
}

/*
 * Speckle scale q0^2: the median of var/mean^2 over the windowSize x windowSize blocks that are
 * not uniform, so that edges and empty areas do not count; 0 when there is no such block.
 */
static float speckleScale(const float *u, int width, int height, int window) {
    int bw = width / window, bh = height / window, count = 0;
    float result = 0.0f;
    float *blocks = bw > 0 && bh > 0 ? malloc(sizeof(float) * bw * bh) : NULL;
    if (blocks == NULL) return 0.0f;
    for (int by = 0; by < bh; by++) {
        for (int bx = 0; bx < bw; bx++) {
            double sum = 0.0, squares = 0.0;
            for (int y = by * window; y < (by + 1) * window; y++) {
                for (int x = bx * window; x < (bx + 1) * window; x++) {
                    sum += u[y * width + x];
                    squares += (double) u[y * width + x] * u[y * width + x];
                }
            }
            double mean = sum / (window * window), variance = squares / (window * window) - mean * mean;
            if (variance > 1e-9) blocks[count++] = (float) (variance / (mean * mean));
        }
    }
    if (count > 0) {
        qsort(blocks, count, sizeof(float), compareFloats);
        result = blocks[(count - 1) / 2];
    }
    free(blocks);
    return result;
}

/*
 * Speckle reducing anisotropic diffusion: kMax steps of lambda (at most 0.25, for stability), each
 * smoothing a pixel with its four neighbours by the diffusion coefficient
 * 1 / (1 + (q^2 - q0^2) / (q0^2 (1 + q0^2))), where q is the pixel's instantaneous coefficient of
 * variation and q0 the speckle scale of windowSize blocks. Where the image varies like speckle
 * the coefficient is near 1, at edges it falls to 0. The gray levels are log compressed, so the
 * diffusion runs on exp(level / 255). The frame is height rows of width bytes (the
 * caller passes samples, samples, lines); the result goes to interMap where hPass is not 0,
 * elsewhere the frame is copied. sigma, t, the layout mode and the pyramid levels (bilinearInt)
 * are not used, and neither is the caller's work buffer.
 */
JNIEXPORT void JNICALL Java_lt_Garvavo_UsgfA_UsgProcBImp_SpeckleFilter(JNIEnv *env, jobject self,
        jbyteArray frameData, jbyteArray hPass, jbyteArray interMap, jfloatArray workBuffer,
        jint width, jint stride, jint height, jint windowSize, jdouble lambda, jdouble sigma,
        jdouble t, jint iterations, jint bilinearInt, jint kMax) {
    if (frameData == NULL || hPass == NULL || interMap == NULL || width <= 0 || height <= 0) return;
    int n = width * height;
    if (stride != width || minLength(env, frameData, n) < n || minLength(env, hPass, n) < n
            || minLength(env, interMap, n) < n) return;
    if (planeSize != n) {
        free(planes);
        planes = malloc(sizeof(float) * 3 * n);
        planeSize = planes != NULL ? n : 0;
        if (planes == NULL) return;
    }
    float *u = planes, *c = planes + n, *next = planes + 2 * n;
    float step = (float) (lambda > 0.25 ? 0.25 : (lambda > 0.0 ? lambda : 0.0));
    int window = windowSize > 1 ? windowSize : 2;
    float q0 = 0.0f;
    jbyte *frame = (*env)->GetByteArrayElements(env, frameData, NULL);
    jbyte *mask = (*env)->GetByteArrayElements(env, hPass, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, interMap, NULL);
    for (int i = 0; i < n; i++) u[i] = expf((unsigned char) frame[i] / 255.0f);
    for (int k = 0; k < kMax; k++) {
        q0 = speckleScale(u, width, height, window);
        if (q0 <= 0.0f) break;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float v = u[i];
                float dn = (y > 0 ? u[i - width] : v) - v, ds = (y + 1 < height ? u[i + width] : v) - v;
                float dw = (x > 0 ? u[i - 1] : v) - v, de = (x + 1 < width ? u[i + 1] : v) - v;
                float g2 = (dn * dn + ds * ds + dw * dw + de * de) / (v * v);
                float l = (dn + ds + dw + de) / v;
                float q2 = (0.5f * g2 - l * l / 16.0f) / ((1.0f + 0.25f * l) * (1.0f + 0.25f * l));
                float coef = 1.0f / (1.0f + (q2 - q0) / (q0 * (1.0f + q0)));
                c[i] = coef < 0.0f ? 0.0f : (coef > 1.0f ? 1.0f : coef);
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float flow = 0.0f;
                if (y > 0) flow += c[i] * (u[i - width] - u[i]);
                if (y + 1 < height) flow += c[i + width] * (u[i + width] - u[i]);
                if (x > 0) flow += c[i] * (u[i - 1] - u[i]);
                if (x + 1 < width) flow += c[i + 1] * (u[i + 1] - u[i]);
                next[i] = u[i] + step * flow;
            }
        }
        float *swap = u;
        u = next;
        next = swap;
    }
    for (int i = 0; i < n; i++) {
        int v = (int) lrintf(255.0f * logf(u[i]));
        out[i] = mask[i] != 0 ? (jbyte) (v < 0 ? 0 : (v > 255 ? 255 : v)) : frame[i];
    }
    (*env)->ReleaseByteArrayElements(env, interMap, out, 0);
    (*env)->ReleaseByteArrayElements(env, hPass, mask, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, frameData, frame, JNI_ABORT);
    snprintf(logText, sizeof(logText), "SpeckleFilter: %d x %d, window %d, step %.3f, %d steps, speckle scale %.4f.",
            width, height, window, step, kMax, q0);
}

JNIEXPORT jstring JNICALL Java_lt_Garvavo_UsgfA_UsgProcBImp_UsgProcImpLibLogStringGet(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, logText);
}

JNIEXPORT void JNICALL Java_lt_Garvavo_UsgfA_UsgProcBImp_UsgProcImpLibLogStringClear(JNIEnv *env, jobject self) {
    logText[0] = '\0';
}

/*
 * Writes ns spectrum lines of ls bytes as columns of the imageWidth-column sweep in outData,
 * starting at column lineIdx and wrapping at the right edge; returns the column after the last.
 * A line holds the spectrum in FFT order: bin 0 is zero velocity, bins 1 .. ls/2 - 1 positive,
 * the bins from the end negative. Zero velocity lands on the baseline row, (baseline 0..255) of
 * the column height as the renderer draws it (pwOffset), with positive velocities above it, or
 * below it when invert is set (the baseline row then counts from the bottom).
 */
JNIEXPORT jint JNICALL Java_lt_Garvavo_UsgfA_UsgProcPWImp_ScanConvertPW(JNIEnv *env, jobject self,
        jbyteArray inData, jbyteArray outData, jint imageWidth, jint baseline, jint invert,
        jint ns, jint ls, jint lineIdx) {
    if (inData == NULL || outData == NULL || imageWidth <= 0 || ls <= 0) return lineIdx;
    if (minLength(env, outData, imageWidth * ls) < imageWidth * ls) return lineIdx;
    int lines = minLength(env, inData, ns * ls) / ls;
    int level = baseline < 0 ? 0 : (baseline > 255 ? 255 : baseline);
    int row = (int) lround((invert == 0 ? level : 255 - level) * (ls - 1) / 255.0);
    int column = lineIdx >= 0 && lineIdx < imageWidth ? lineIdx : 0;
    jbyte *in = (*env)->GetByteArrayElements(env, inData, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, outData, NULL);
    for (int line = 0; line < lines; line++) {
        jbyte *src = in + line * ls, *dst = out + column * ls;
        for (int j = 0; j < ls; j++) {
            int bin = invert == 0 ? row - j : j - row;
            dst[j] = src[((bin % ls) + ls) % ls];
        }
        column = column + 1 < imageWidth ? column + 1 : 0;
    }
    (*env)->ReleaseByteArrayElements(env, outData, out, 0);
    (*env)->ReleaseByteArrayElements(env, inData, in, JNI_ABORT);
    return column;
}
