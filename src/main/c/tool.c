/*
 * libtool: the native methods of dradetix.app.Cocopy.RecActivity.
 * smbPitchShiftinit/smbPitchShift: a phase-vocoder pitch shifter (FFT by fftw3) followed by a
 * resampler for the speed; ConvertFromIeeeExtended: the 80-bit sample rate of an AIFF COMM chunk;
 * mp32wav: MP3 to a 16-bit PCM WAV file through libmpg123.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fftw3.h>
#include <mpg123.h>

/* the shifter's state of one channel, kept between calls until the next init */
typedef struct {
	double *in, *out, *accum, *lastPhase, *sumPhase;
	int rover;
} Channel;

static Channel chan[2];
static int frameSize, overlap, chs = 1;
static double *window, *fftData, *synMag, *synFreq;
static fftw_complex *spec;
static fftw_plan forward, backward;

static int sample16(const unsigned char *p)
{
	return (short) (p[0] | p[1] << 8);
}

static void put16(unsigned char *p, double v)
{
	int s = (int) lrint(v < -32768 ? -32768 : v > 32767 ? 32767 : v);
	p[0] = s & 0xff;
	p[1] = (s >> 8) & 0xff;
}

JNIEXPORT void JNICALL Java_dradetix_app_Cocopy_RecActivity_smbPitchShiftinit(JNIEnv *env,
		jobject obj, jint fftFrameSize, jdouble sampleRate, jint ch, jint osamp)
{
	int c, k, half = fftFrameSize / 2 + 1;
	for (c = 0; c < 2; c++) {
		free(chan[c].in);
		chan[c].in = calloc(3 * fftFrameSize + 2 * half, sizeof(double));
		chan[c].out = chan[c].in + fftFrameSize;
		chan[c].accum = chan[c].out + fftFrameSize;
		chan[c].lastPhase = chan[c].accum + fftFrameSize;
		chan[c].sumPhase = chan[c].lastPhase + half;
		chan[c].rover = fftFrameSize - fftFrameSize / osamp;
	}
	if (spec != NULL) {
		fftw_destroy_plan(forward);
		fftw_destroy_plan(backward);
		fftw_free(spec);
		free(window);
	}
	frameSize = fftFrameSize;
	overlap = osamp;
	chs = ch;
	window = malloc((2 * fftFrameSize + 2 * half) * sizeof(double));
	fftData = window + fftFrameSize;
	synMag = fftData + fftFrameSize;
	synFreq = synMag + half;
	for (k = 0; k < fftFrameSize; k++)
		window[k] = .5 - .5 * cos(2. * M_PI * k / fftFrameSize);
	spec = fftw_alloc_complex(half);
	forward = fftw_plan_dft_r2c_1d(fftFrameSize, fftData, spec, FFTW_ESTIMATE);
	backward = fftw_plan_dft_c2r_1d(fftFrameSize, spec, fftData, FFTW_ESTIMATE);
}

/* one analysis/synthesis step over the channel's full input frame */
static void shiftFrame(Channel *st, double ratio)
{
	int k, j, half = frameSize / 2, step = frameSize / overlap;
	double expct = 2. * M_PI * step / frameSize;

	for (k = 0; k < frameSize; k++)
		fftData[k] = st->in[k] * window[k];
	fftw_execute(forward);
	memset(synMag, 0, 2 * (half + 1) * sizeof(double));
	for (k = 0; k <= half; k++) {
		double phase = atan2(spec[k][1], spec[k][0]);
		double d = phase - st->lastPhase[k] - k * expct;
		st->lastPhase[k] = phase;
		d -= 2. * M_PI * floor(d / (2. * M_PI) + .5);
		j = (int) (k * ratio);
		if (j <= half) {
			synMag[j] += hypot(spec[k][0], spec[k][1]);
			synFreq[j] = (k + d * overlap / (2. * M_PI)) * ratio;
		}
	}
	for (k = 0; k <= half; k++) {
		st->sumPhase[k] += synFreq[k] * expct;
		spec[k][0] = synMag[k] * cos(st->sumPhase[k]);
		spec[k][1] = synMag[k] * sin(st->sumPhase[k]);
	}
	fftw_execute(backward);
	for (k = 0; k < frameSize; k++)
		st->accum[k] += window[k] * fftData[k] / (frameSize * .375 * overlap);
	memcpy(st->out, st->accum, step * sizeof(double));
	memmove(st->accum, st->accum + step, (frameSize - step) * sizeof(double));
	memset(st->accum + frameSize - step, 0, step * sizeof(double));
	memmove(st->in, st->in + step, (frameSize - step) * sizeof(double));
}

JNIEXPORT void JNICALL Java_dradetix_app_Cocopy_RecActivity_smbPitchShift(JNIEnv *env,
		jobject obj, jdouble pitchRatio, jint n, jbyteArray indata2, jbyteArray outdata2,
		jint offset, jint c, jdouble speed)
{
	Channel *st = &chan[c];
	int i, latency = frameSize - frameSize / overlap;
	int avail = ((*env)->GetArrayLength(env, indata2) / 2 - offset - c + chs - 1) / chs;
	int m = (int) (n / speed), room = (*env)->GetArrayLength(env, outdata2) / (2 * chs);
	unsigned char *in, *out;
	double *shifted;

	if (n > avail)
		n = avail;
	if (m > room)
		m = room;
	if (n <= 0 || m <= 0)
		return;
	in = malloc(2 * ((n - 1) * chs + 1) + 2 * ((m - 1) * chs + 1));
	out = in + 2 * ((n - 1) * chs + 1);
	shifted = malloc(n * sizeof(double));
	(*env)->GetByteArrayRegion(env, indata2, 2 * (offset + c), 2 * ((n - 1) * chs + 1), (jbyte *) in);
	(*env)->GetByteArrayRegion(env, outdata2, 2 * c, 2 * ((m - 1) * chs + 1), (jbyte *) out);
	for (i = 0; i < n; i++) {
		st->in[st->rover] = sample16(in + 2 * i * chs);
		shifted[i] = st->out[st->rover - latency];
		if (++st->rover >= frameSize) {
			st->rover = latency;
			shiftFrame(st, pitchRatio);
		}
	}
	/* speed input frames to one output frame, linearly interpolated */
	for (i = 0; i < m; i++) {
		double p = i * speed;
		int j = (int) p;
		double v = j + 1 < n ? shifted[j] + (shifted[j + 1] - shifted[j]) * (p - j) : shifted[n - 1];
		put16(out + 2 * i * chs, v);
	}
	(*env)->SetByteArrayRegion(env, outdata2, 2 * c, 2 * ((m - 1) * chs + 1), (jbyte *) out);
	free(shifted);
	free(in);
}

JNIEXPORT jdouble JNICALL Java_dradetix_app_Cocopy_RecActivity_ConvertFromIeeeExtended(JNIEnv *env,
		jobject obj, jbyteArray xbuffer)
{
	unsigned char b[10];
	unsigned long long mantissa = 0;
	int i;
	double f;

	(*env)->GetByteArrayRegion(env, xbuffer, 0, 10, (jbyte *) b);
	for (i = 2; i < 10; i++)
		mantissa = mantissa << 8 | b[i];
	f = ldexp((double) mantissa, ((b[0] & 0x7f) << 8 | b[1]) - 16383 - 63);
	return b[0] & 0x80 ? -f : f;
}

static void put32(unsigned char *p, unsigned v)
{
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

/* decodes the MP3 at inPath into a 44-byte-header 16-bit PCM WAV at outPath: 0, or -1 on failure */
JNIEXPORT jint JNICALL Java_dradetix_app_Cocopy_RecActivity_mp32wav(JNIEnv *env, jobject obj,
		jstring inPath, jstring outPath)
{
	const char *inName = (*env)->GetStringUTFChars(env, inPath, NULL);
	const char *outName = (*env)->GetStringUTFChars(env, outPath, NULL);
	unsigned char buf[16384], h[44];
	unsigned total = 0;
	long rate;
	int ch, enc, err = MPG123_ERR;
	size_t done;
	FILE *f = NULL;
	mpg123_handle *mh;

	mpg123_init();
	mh = mpg123_new(NULL, &err);
	if (mh != NULL && mpg123_open(mh, inName) == MPG123_OK
			&& mpg123_getformat(mh, &rate, &ch, &enc) == MPG123_OK
			&& (f = fopen(outName, "wb")) != NULL) {
		mpg123_format_none(mh);
		mpg123_format(mh, rate, ch, MPG123_ENC_SIGNED_16);
		fwrite(h, 1, 44, f);
		do {
			err = mpg123_read(mh, buf, sizeof buf, &done);
			fwrite(buf, 1, done, f);
			total += done;
		} while (err == MPG123_OK || err == MPG123_NEW_FORMAT);
		memcpy(h, "RIFF    WAVEfmt ", 16);
		put32(h + 4, total + 36);
		put32(h + 16, 16);
		put32(h + 20, 1 | ch << 16);
		put32(h + 24, rate);
		put32(h + 28, rate * ch * 2);
		put32(h + 32, ch * 2 | 16 << 16);
		memcpy(h + 36, "data", 4);
		put32(h + 40, total);
		fseek(f, 0, SEEK_SET);
		fwrite(h, 1, 44, f);
		fclose(f);
	}
	if (mh != NULL)
		mpg123_delete(mh);
	(*env)->ReleaseStringUTFChars(env, inPath, inName);
	(*env)->ReleaseStringUTFChars(env, outPath, outName);
	return err == MPG123_DONE ? 0 : -1;
}
