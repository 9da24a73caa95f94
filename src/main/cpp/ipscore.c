/*
 * ipscore: native part of the positioning engine com.talbelix.ips (JNI).
 *  - Logger: one file per module under a path prefix, "<prefix>/<module>.<type>", while enabled.
 *  - StepAnalyzer: step detection on the world-vertical acceleration fed once per 20 ms tick,
 *    stride count, length and time, and its own dead-reckoned pose.
 *  - KalmanFilter: 2-D position/velocity/acceleration filter (one 3-state filter per axis).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------- per-object native state */

/* The Java classes hold no fields, so each object's state is found through a weak reference. */
typedef struct Slot {
	jweak ref;
	void *state;
	struct Slot *next;
} Slot;

static Slot *slots = NULL;
static pthread_mutex_t slotLock = PTHREAD_MUTEX_INITIALIZER;

static void *stateOf(JNIEnv *env, jobject obj, size_t size, void (*init)(void *)) {
	Slot *s, *freeSlot = NULL;
	void *state = NULL;
	pthread_mutex_lock(&slotLock);
	for (s = slots; s != NULL; s = s->next) {
		if ((*env)->IsSameObject(env, s->ref, obj)) {
			state = s->state;
			break;
		}
		if (freeSlot == NULL && (*env)->IsSameObject(env, s->ref, NULL)) {
			freeSlot = s;
		}
	}
	if (state == NULL) {
		if (freeSlot == NULL) {
			freeSlot = calloc(1, sizeof(Slot));
			freeSlot->next = slots;
			slots = freeSlot;
		} else {
			(*env)->DeleteWeakGlobalRef(env, freeSlot->ref);
			free(freeSlot->state);
		}
		freeSlot->ref = (*env)->NewWeakGlobalRef(env, obj);
		freeSlot->state = calloc(1, size);
		init(freeSlot->state);
		state = freeSlot->state;
	}
	pthread_mutex_unlock(&slotLock);
	return state;
}

/* ---------------------------------------------------------------- Logger */

static char logPrefix[1024] = ".";
static char logType[32] = "csv";
static int logEnabled = 0;
static pthread_mutex_t logLock = PTHREAD_MUTEX_INITIALIZER;

/* paraType is the logger type (1 = file); iValue names the parameter: 0 path prefix, 1 file type,
 * 2 enabled ("true" or anything else). */
JNIEXPORT void JNICALL Java_com_talbelix_ips_Logger_setParameter(JNIEnv *env, jclass cls, jint paraType, jint iValue, jstring sValue) {
	const char *v;
	if (sValue == NULL) {
		return;
	}
	v = (*env)->GetStringUTFChars(env, sValue, NULL);
	pthread_mutex_lock(&logLock);
	if (iValue == 0) {
		snprintf(logPrefix, sizeof(logPrefix), "%s", v);
	} else if (iValue == 1) {
		snprintf(logType, sizeof(logType), "%s", v);
	} else if (iValue == 2) {
		logEnabled = strcmp(v, "true") == 0;
	}
	pthread_mutex_unlock(&logLock);
	(*env)->ReleaseStringUTFChars(env, sValue, v);
}

/* Type 1 (file) appends the line to "<prefix>/<module>.<type>"; type 0 (standard) prints it. */
JNIEXPORT void JNICALL Java_com_talbelix_ips_Logger_log(JNIEnv *env, jclass cls, jint loggerType, jstring module, jstring text) {
	const char *m, *t;
	char path[1400];
	FILE *f;
	if (!logEnabled || module == NULL || text == NULL) {
		return;
	}
	m = (*env)->GetStringUTFChars(env, module, NULL);
	t = (*env)->GetStringUTFChars(env, text, NULL);
	pthread_mutex_lock(&logLock);
	if (loggerType == 1) {
		snprintf(path, sizeof(path), "%s/%s.%s", logPrefix, m, logType);
		f = fopen(path, "a");
		if (f != NULL) {
			fprintf(f, "%s\n", t);
			fclose(f);
		}
	} else {
		printf("%s: %s\n", m, t);
	}
	pthread_mutex_unlock(&logLock);
	(*env)->ReleaseStringUTFChars(env, module, m);
	(*env)->ReleaseStringUTFChars(env, text, t);
}

/* ---------------------------------------------------------------- StepAnalyzer */

#define TICK 0.02          /* seconds between calls of next (IPSManager's 50 Hz tick) */
#define PEAK 0.6           /* m/s^2 the filtered vertical acceleration must exceed */
#define VALLEY -0.4        /* m/s^2 it must then fall below to complete the step */
#define MIN_STEP_TIME 0.25 /* s: faster "steps" are shaking, not walking */
#define MAX_STEP_TIME 2.0  /* s: a longer step counts as this long for the stride model */

typedef struct {
	double height, footSize, kA, kB;          /* stride model */
	double x0, y0, h0;                        /* initial pose */
	double x, y, heading;                     /* dead-reckoned pose */
	double filtered, peak, time, lastStepTime;
	int inPeak, lastTick, strideCount;
	double strideLength, strideTime;
} Steps;

static void stepsReset(Steps *s) {
	s->x = s->x0;
	s->y = s->y0;
	s->heading = s->h0;
	s->filtered = 0;
	s->peak = 0;
	s->time = 0;
	s->lastStepTime = -MAX_STEP_TIME;
	s->inPeak = 0;
	s->lastTick = -1;
	s->strideCount = 0;
	s->strideLength = 0;
	s->strideTime = 0;
}

static void stepsInit(void *p) {
	Steps *s = p;
	s->height = 1.70;
	s->footSize = 0.25;
	s->kA = 0.12;
	s->kB = 0.16;
	stepsReset(s);
}

static Steps *steps(JNIEnv *env, jobject obj) {
	return stateOf(env, obj, sizeof(Steps), stepsInit);
}

JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_setHeight(JNIEnv *env, jobject obj, jdouble h) {
	if (h > 0) steps(env, obj)->height = h;
}

JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_setFootSize(JNIEnv *env, jobject obj, jdouble footSize) {
	if (footSize > 0) steps(env, obj)->footSize = footSize;
}

/* K = A * stepFrequency + B; the stride is K * height, at least one foot long. */
JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_setParamForK(JNIEnv *env, jobject obj, jdouble A, jdouble B) {
	Steps *s = steps(env, obj);
	s->kA = A;
	s->kB = B;
}

JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_setInitialHeading(JNIEnv *env, jobject obj, jdouble h) {
	Steps *s = steps(env, obj);
	s->h0 = h;
	s->heading = h;
}

JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_setInitialPosition(JNIEnv *env, jobject obj, jdouble x, jdouble y) {
	Steps *s = steps(env, obj);
	s->x0 = x;
	s->y0 = y;
	s->x = x;
	s->y = y;
}

/* ax: world-vertical linear acceleration (m/s^2); az: world-vertical angular rate (rad/s,
 * counter-clockwise positive); step: the caller's tick counter. Returns true once per step, when
 * the low-passed acceleration has risen above PEAK and then fallen below VALLEY. */
JNIEXPORT jboolean JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_next(JNIEnv *env, jobject obj, jdouble ax, jdouble az, jdouble timestamp, jint step) {
	Steps *s = steps(env, obj);
	double dt = TICK, f;
	if (s->lastTick >= 0 && step > s->lastTick) {
		dt = TICK * (step - s->lastTick);
	}
	s->lastTick = step;
	s->time += dt;
	s->heading -= az * dt;
	s->filtered += 0.5 * (ax - s->filtered);
	if (!s->inPeak) {
		if (s->filtered > PEAK) {
			s->inPeak = 1;
			s->peak = s->filtered;
		}
		return JNI_FALSE;
	}
	if (s->filtered > s->peak) {
		s->peak = s->filtered;
	}
	if (s->filtered > VALLEY) {
		return JNI_FALSE;
	}
	s->inPeak = 0;
	if (s->time - s->lastStepTime < MIN_STEP_TIME) {
		return JNI_FALSE;
	}
	/* the first step is taken as one at 2 Hz */
	s->strideTime = s->strideCount == 0 ? 0.5 : s->time - s->lastStepTime;
	if (s->strideTime > MAX_STEP_TIME) {
		s->strideTime = MAX_STEP_TIME;
	}
	s->lastStepTime = s->time;
	f = 1.0 / s->strideTime;
	s->strideLength = (s->kA * f + s->kB) * s->height;
	if (s->strideLength < s->footSize) {
		s->strideLength = s->footSize;
	}
	s->strideCount++;
	s->x += sin(s->heading) * s->strideLength;
	s->y += cos(s->heading) * s->strideLength;
	return JNI_TRUE;
}

JNIEXPORT jdouble JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_getX(JNIEnv *env, jobject obj) {
	return steps(env, obj)->x;
}

JNIEXPORT jdouble JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_getY(JNIEnv *env, jobject obj) {
	return steps(env, obj)->y;
}

JNIEXPORT jdouble JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_getHeading(JNIEnv *env, jobject obj) {
	return steps(env, obj)->heading;
}

JNIEXPORT jint JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_getStrideCount(JNIEnv *env, jobject obj) {
	return steps(env, obj)->strideCount;
}

/* Length of the last step; before the first step, the length of a step at 2 Hz. */
JNIEXPORT jdouble JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_getStrideLength(JNIEnv *env, jobject obj) {
	Steps *s = steps(env, obj);
	double l = s->strideLength > 0 ? s->strideLength : (s->kA * 2.0 + s->kB) * s->height;
	return l < s->footSize ? s->footSize : l;
}

JNIEXPORT jdouble JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_getStrideTime(JNIEnv *env, jobject obj) {
	return steps(env, obj)->strideTime;
}

JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_resetPosition(JNIEnv *env, jobject obj, jdouble x, jdouble y) {
	Steps *s = steps(env, obj);
	s->x = x;
	s->y = y;
}

JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_resetHeading(JNIEnv *env, jobject obj, jdouble h) {
	steps(env, obj)->heading = h;
}

JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_StepAnalyzer_reset(JNIEnv *env, jobject obj) {
	stepsReset(steps(env, obj));
}

/* ---------------------------------------------------------------- KalmanFilter */

/* One axis: state (p, v, a), covariance P; constant-acceleration model driven by white jerk of
 * spectral density q, position measured with variance r. */
typedef struct {
	double s[3], P[3][3];
} Axis;

typedef struct {
	double q, r;
	int ready;
	Axis axis[2];
} Kalman;

static void kalmanInit(void *p) {
	Kalman *k = p;
	k->q = 1.0;
	k->r = 1.0;
}

static Kalman *kalman(JNIEnv *env, jobject obj) {
	return stateOf(env, obj, sizeof(Kalman), kalmanInit);
}

static void axisInit(Axis *a, double p, double v, double acc) {
	int i, j;
	a->s[0] = p;
	a->s[1] = v;
	a->s[2] = acc;
	for (i = 0; i < 3; i++)
		for (j = 0; j < 3; j++)
			a->P[i][j] = i == j ? 100.0 : 0.0;
}

static void axisStep(Axis *a, double dt, double q, double r, double z) {
	double F[3][3] = {{1, dt, dt * dt / 2}, {0, 1, dt}, {0, 0, 1}};
	double Q[3][3] = {{pow(dt, 5) / 20, pow(dt, 4) / 8, pow(dt, 3) / 6},
	                  {pow(dt, 4) / 8, pow(dt, 3) / 3, dt * dt / 2},
	                  {pow(dt, 3) / 6, dt * dt / 2, dt}};
	double s[3], FP[3][3], P[3][3], K[3], S, y;
	int i, j, k;
	for (i = 0; i < 3; i++) {
		s[i] = 0;
		for (j = 0; j < 3; j++) s[i] += F[i][j] * a->s[j];
	}
	for (i = 0; i < 3; i++)
		for (j = 0; j < 3; j++) {
			FP[i][j] = 0;
			for (k = 0; k < 3; k++) FP[i][j] += F[i][k] * a->P[k][j];
		}
	for (i = 0; i < 3; i++)
		for (j = 0; j < 3; j++) {
			P[i][j] = q * Q[i][j];
			for (k = 0; k < 3; k++) P[i][j] += FP[i][k] * F[j][k];
		}
	S = P[0][0] + r;
	y = z - s[0];
	for (i = 0; i < 3; i++) K[i] = P[i][0] / S;
	for (i = 0; i < 3; i++) a->s[i] = s[i] + K[i] * y;
	for (i = 0; i < 3; i++)
		for (j = 0; j < 3; j++) a->P[i][j] = P[i][j] - K[i] * P[0][j];
}

JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_KalmanFilter_initialize(JNIEnv *env, jobject obj, jdouble dX, jdouble dY, jdouble dVX, jdouble dVY, jdouble dAX, jdouble dAY) {
	Kalman *k = kalman(env, obj);
	axisInit(&k->axis[0], dX, dVX, dAX);
	axisInit(&k->axis[1], dY, dVY, dAY);
	k->ready = 1;
}

/* dQ: process noise (jerk spectral density), dR: measurement noise variance. */
JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_KalmanFilter_setParameters(JNIEnv *env, jobject obj, jdouble dQ, jdouble dR) {
	Kalman *k = kalman(env, obj);
	k->q = dQ;
	k->r = dR > 0 ? dR : 1e-9;
}

/* Predicts over dT seconds, then corrects with the measured position; the first measurement
 * without initialize starts the filter at rest there. */
JNIEXPORT void JNICALL Java_com_talbelix_ips_locator_KalmanFilter_step(JNIEnv *env, jobject obj, jdouble dT, jdouble dX, jdouble dY) {
	Kalman *k = kalman(env, obj);
	if (!k->ready) {
		axisInit(&k->axis[0], dX, 0, 0);
		axisInit(&k->axis[1], dY, 0, 0);
		k->ready = 1;
		return;
	}
	axisStep(&k->axis[0], dT, k->q, k->r, dX);
	axisStep(&k->axis[1], dT, k->q, k->r, dY);
}

JNIEXPORT jdouble JNICALL Java_com_talbelix_ips_locator_KalmanFilter_getFilteredX(JNIEnv *env, jobject obj) {
	return kalman(env, obj)->axis[0].s[0];
}

JNIEXPORT jdouble JNICALL Java_com_talbelix_ips_locator_KalmanFilter_getFilteredY(JNIEnv *env, jobject obj) {
	return kalman(env, obj)->axis[1].s[0];
}
