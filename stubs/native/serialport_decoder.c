/*
 * Stand-in for the ECG device's vendor decoder library (libWave-NO-VIEW-1.7.3.so), which cannot
 * be had. It holds only the natives of serial.jni.SerialPort that the library's own code calls,
 * plus getData(). 0xA0 frames are decoded as the inverse of BluetoothConnection.packSamples; the
 * other ECG frames, whose layouts the project does not give, yield their payload bytes as
 * samples. The other frames are only checked. calcCode is the device authentication: the answer
 * cannot be checked without the maker's key, so it always refuses.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FRAME 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int taking = 0;
static jshort frame[MAX_FRAME];
static int frameLen = 0;
static jshort *samples = NULL;
static size_t sampleCount = 0;
static size_t sampleCapacity = 0;

static void start_taking(void)
{
	pthread_mutex_lock(&lock);
	sampleCount = 0;
	taking = 1;
	pthread_mutex_unlock(&lock);
}

static void stop_taking(void)
{
	pthread_mutex_lock(&lock);
	taking = 0;
	pthread_mutex_unlock(&lock);
}

static void add_frame(void)
{
	pthread_mutex_lock(&lock);
	if (taking && frameLen > 0) {
		if (sampleCount + frameLen > sampleCapacity) {
			size_t capacity = (sampleCapacity + frameLen) * 2;
			jshort *grown = realloc(samples, capacity * sizeof(jshort));
			if (grown != NULL) {
				samples = grown;
				sampleCapacity = capacity;
			}
		}
		if (sampleCount + frameLen <= sampleCapacity) {
			memcpy(samples + sampleCount, frame, frameLen * sizeof(jshort));
			sampleCount += frameLen;
		}
	}
	pthread_mutex_unlock(&lock);
}

static void set_frame(const jshort *values, int count)
{
	pthread_mutex_lock(&lock);
	memcpy(frame, values, count * sizeof(jshort));
	frameLen = count;
	pthread_mutex_unlock(&lock);
}

/* Copies the frame's first len bytes into out; 0 when it is shorter or has another header. */
static int read_frame(JNIEnv *env, jbyteArray buf, int header, int len, jbyte *out)
{
	if (buf == NULL || (*env)->GetArrayLength(env, buf) < len)
		return 0;
	(*env)->GetByteArrayRegion(env, buf, 0, len, out);
	return (out[0] & 0xFF) == header;
}

/* 1 when every byte after the header, up to len, is below 0x80. */
static int payload_below_80(const jbyte *data, int len)
{
	int i;

	for (i = 1; i < len; i++) {
		if ((data[i] & 0x80) != 0)
			return 0;
	}
	return 1;
}

static int check_frame(JNIEnv *env, jbyteArray buf, int header, int len)
{
	jbyte data[MAX_FRAME + 1];

	return read_frame(env, buf, header, len, data) && payload_below_80(data, len);
}

/* Takes the payload bytes after the header, unsigned, as the frame's samples. */
static jint take_payload(JNIEnv *env, jbyteArray buf, int header, int len, int below80)
{
	jbyte data[MAX_FRAME + 1];
	jshort values[MAX_FRAME];
	int i;

	if (!read_frame(env, buf, header, len, data) || (below80 && !payload_below_80(data, len)))
		return 0;
	for (i = 1; i < len; i++)
		values[i - 1] = (jshort) (data[i] & 0xFF);
	set_frame(values, len - 1);
	return 1;
}

JNIEXPORT void JNICALL Java_serial_jni_SerialPort_BGStart(JNIEnv *env, jobject self, jint type)
{
	start_taking();
}

JNIEXPORT void JNICALL Java_serial_jni_SerialPort_HidStart(JNIEnv *env, jobject self)
{
	start_taking();
}

JNIEXPORT void JNICALL Java_serial_jni_SerialPort_BGEnd(JNIEnv *env, jobject self)
{
	stop_taking();
}

JNIEXPORT void JNICALL Java_serial_jni_SerialPort_HidEnd(JNIEnv *env, jobject self)
{
	stop_taking();
}

JNIEXPORT void JNICALL Java_serial_jni_SerialPort_IOException(JNIEnv *env, jobject self)
{
	stop_taking();
}

JNIEXPORT void JNICALL Java_serial_jni_SerialPort_BGDataAdd(JNIEnv *env, jobject self)
{
	add_frame();
}

JNIEXPORT void JNICALL Java_serial_jni_SerialPort_HidDataAdd(JNIEnv *env, jobject self)
{
	add_frame();
}

/* 0xA0, then bytes 1 and 2 holding bit 7 of payload bytes 3..14, then 12 payload bytes that
 * give 8 12-bit samples. */
JNIEXPORT jint JNICALL Java_serial_jni_SerialPort_BGPreEcgDepackage(JNIEnv *env, jobject self,
		jbyteArray buf)
{
	jbyte data[15];
	int payload[12];
	jshort values[8];
	int i;

	if (!read_frame(env, buf, 0xA0, 15, data) || !payload_below_80(data, 15))
		return 0;
	for (i = 0; i < 12; i++) {
		int maskByte = i < 7 ? data[1] : data[2];
		int bit = i < 7 ? i : i - 7;
		payload[i] = (data[3 + i] & 0x7F) | (((maskByte >> bit) & 1) << 7);
	}
	for (i = 0; i < 4; i++) {
		values[2 * i] = (jshort) ((((payload[3 * i] & 0xF0) << 4) | payload[3 * i + 1]) & 0xFFF);
		values[2 * i + 1] = (jshort) ((((payload[3 * i] & 0x0F) << 8) | payload[3 * i + 2]) & 0xFFF);
	}
	set_frame(values, 8);
	return 1;
}

JNIEXPORT jint JNICALL Java_serial_jni_SerialPort_BGPreEcgDepackage18(JNIEnv *env, jobject self,
		jbyteArray buf)
{
	return take_payload(env, buf, 0xA1, 26, 1);
}

/* A HID report: 0xE0 and 63 payload bytes of any value; the parser passes the next report's
 * header after them, as it does for the other frames. */
JNIEXPORT jint JNICALL Java_serial_jni_SerialPort_HidPreEcgDepackage(JNIEnv *env, jobject self,
		jbyteArray buf)
{
	return take_payload(env, buf, 0xE0, 64, 0);
}

/* Frames that are only checked, at the length their Java parsers read. */
#define CHECKED(name, header, len) \
	JNIEXPORT jint JNICALL Java_serial_jni_SerialPort_##name(JNIEnv *env, jobject self, \
			jbyteArray buf) \
	{ \
		return check_frame(env, buf, header, len); \
	}

CHECKED(BGLeadDepackage, 0xB0, 3)
CHECKED(BGLeadDepackage18, 0xB3, 4)
CHECKED(BGPaceDepackage, 0xB1, 2)
CHECKED(BGBatteryDepackage, 0xB2, 2)
CHECKED(BGLostDepackage, 0xB5, 7)
CHECKED(BGNibpStateDepackage, 0xF6, 5)
CHECKED(BGNibpResultDepackage, 0xA8, 15)
CHECKED(BGSpO2ResultDepackage, 0xA9, 9)
CHECKED(BGNibpCuffDepackage, 0xA7, 7)
CHECKED(BGSpO2ConnectStateDepackage, 0xE5, 2)
CHECKED(BGQueryParamsDepackage, 0xF1, 7)
CHECKED(BGStepResetDepackage, 0xFB, 5)
CHECKED(BGStepDataDepackage, 0xAA, 17)

/* The two lead bytes of a HID 0xA0 frame: any value. */
JNIEXPORT jint JNICALL Java_serial_jni_SerialPort_HidLeadDepackage(JNIEnv *env, jobject self,
		jbyteArray buf)
{
	return buf != NULL && (*env)->GetArrayLength(env, buf) >= 2;
}

/* A fresh random challenge of 8 bytes, each below 0x80. */
JNIEXPORT void JNICALL Java_serial_jni_SerialPort_getCode(JNIEnv *env, jobject self,
		jbyteArray buff)
{
	jbyte code[8] = { 0 };
	FILE *random = fopen("/dev/urandom", "rb");
	int i;

	if (random != NULL) {
		if (fread(code, 1, sizeof(code), random) != sizeof(code))
			memset(code, 0, sizeof(code));
		fclose(random);
	}
	for (i = 0; i < 8; i++)
		code[i] &= 0x7F;
	if (buff != NULL && (*env)->GetArrayLength(env, buff) >= 8)
		(*env)->SetByteArrayRegion(env, buff, 0, 8, code);
}

/* The device's answer to the challenge: without the maker's key it cannot be checked. */
JNIEXPORT jint JNICALL Java_serial_jni_SerialPort_calcCode(JNIEnv *env, jobject self,
		jbyteArray buff)
{
	return 0;
}

JNIEXPORT jshortArray JNICALL Java_serial_jni_SerialPort_getData(JNIEnv *env, jobject self)
{
	jshortArray out;

	pthread_mutex_lock(&lock);
	out = (*env)->NewShortArray(env, (jsize) sampleCount);
	if (out != NULL) {
		(*env)->SetShortArrayRegion(env, out, 0, (jsize) sampleCount, samples);
		sampleCount = 0;
	}
	pthread_mutex_unlock(&lock);
	return out;
}
