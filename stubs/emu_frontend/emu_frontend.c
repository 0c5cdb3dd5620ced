/*
 * STAND-IN for libemu_frontend, the app's native frontend that hosts the N64 libretro core on a
 * device (built there with the NDK). Neither that library nor the core can be built or run here,
 * so this small library, built by gcc for this machine, answers LibretroBridge's calls at its own
 * level: it checks the core file, reads and checks N64 ROM images, counts frames, keeps the input,
 * the audio profile and the graphics preset, and writes and reads state files. It draws nothing
 * and emulates no CPU.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define PORTS 4
#define STICKS 2
#define TITLE_LEN 20
#define STATE_MAGIC "N64STATE 1"

static int core_loaded;
static int game_loaded;
static int paused;
static long long frames;
static char title[TITLE_LEN + 1];
static int input_mask[PORTS];
static float analog[PORTS][STICKS][2];
static int audio_profile;
static int graphics_preset;

/* Copies a Java string into buf; returns 0 when it does not fit. */
static int path_of(JNIEnv *env, jstring value, char *buf, size_t size) {
  if (value == NULL) return 0;
  const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
  if (chars == NULL) return 0;
  int fits = strlen(chars) < size;
  if (fits) strcpy(buf, chars);
  (*env)->ReleaseStringUTFChars(env, value, chars);
  return fits;
}

JNIEXPORT jboolean JNICALL
Java_com_example_dendysegaemu_LibretroBridge_loadCore(JNIEnv *env, jobject self, jstring core_path) {
  char path[4096];
  core_loaded = 0;
  if (!path_of(env, core_path, path, sizeof path)) return JNI_FALSE;
  FILE *core = fopen(path, "rb");
  if (core == NULL) return JNI_FALSE;
  /* A folder opens but cannot be read. */
  unsigned char byte;
  int readable = fread(&byte, 1, 1, core) == 1;
  fclose(core);
  core_loaded = readable;
  return readable ? JNI_TRUE : JNI_FALSE;
}

/* Puts the 64-byte header into z64 (big-endian) order; returns 0 when the magic is not N64's. */
static int normalize_header(unsigned char *h) {
  static const unsigned char z64[4] = {0x80, 0x37, 0x12, 0x40};
  static const unsigned char v64[4] = {0x37, 0x80, 0x40, 0x12};
  static const unsigned char n64[4] = {0x40, 0x12, 0x37, 0x80};
  unsigned char t;
  if (memcmp(h, z64, 4) == 0) return 1;
  if (memcmp(h, v64, 4) == 0) {
    for (int i = 0; i < 64; i += 2) { t = h[i]; h[i] = h[i + 1]; h[i + 1] = t; }
    return 1;
  }
  if (memcmp(h, n64, 4) == 0) {
    for (int i = 0; i < 64; i += 4) {
      t = h[i]; h[i] = h[i + 3]; h[i + 3] = t;
      t = h[i + 1]; h[i + 1] = h[i + 2]; h[i + 2] = t;
    }
    return 1;
  }
  return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_example_dendysegaemu_LibretroBridge_loadGame(JNIEnv *env, jobject self, jstring rom_path) {
  char path[4096];
  unsigned char header[64];
  game_loaded = 0;
  if (!core_loaded || !path_of(env, rom_path, path, sizeof path)) return JNI_FALSE;
  FILE *rom = fopen(path, "rb");
  if (rom == NULL) return JNI_FALSE;
  size_t got = fread(header, 1, sizeof header, rom);
  fclose(rom);
  if (got != sizeof header || !normalize_header(header)) return JNI_FALSE;
  /* The image name sits at 0x20, 20 bytes padded with spaces. */
  memcpy(title, header + 0x20, TITLE_LEN);
  title[TITLE_LEN] = '\0';
  for (int i = TITLE_LEN - 1; i >= 0 && (title[i] == ' ' || title[i] == '\0'); i--) title[i] = '\0';
  for (int i = 0; title[i]; i++) if (title[i] == '\n' || title[i] == '\r') title[i] = ' ';
  frames = 0;
  paused = 0;
  game_loaded = 1;
  return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_example_dendysegaemu_LibretroBridge_unloadGame(JNIEnv *env, jobject self) {
  game_loaded = 0;
  frames = 0;
  title[0] = '\0';
}

JNIEXPORT void JNICALL
Java_com_example_dendysegaemu_LibretroBridge_runFrame(JNIEnv *env, jobject self) {
  if (game_loaded && !paused) frames++;
}

JNIEXPORT void JNICALL
Java_com_example_dendysegaemu_LibretroBridge_resetGraphics(JNIEnv *env, jobject self) {
  /* No GL state is kept here. */
}

JNIEXPORT jint JNICALL
Java_com_example_dendysegaemu_LibretroBridge_getFrameWidth(JNIEnv *env, jobject self) {
  return game_loaded ? 320 : 0;
}

JNIEXPORT jint JNICALL
Java_com_example_dendysegaemu_LibretroBridge_getFrameHeight(JNIEnv *env, jobject self) {
  return game_loaded ? 240 : 0;
}

JNIEXPORT void JNICALL
Java_com_example_dendysegaemu_LibretroBridge_setInputState(JNIEnv *env, jobject self, jint port, jint mask) {
  if (port >= 0 && port < PORTS) input_mask[port] = mask;
}

JNIEXPORT void JNICALL
Java_com_example_dendysegaemu_LibretroBridge_setAnalogState(JNIEnv *env, jobject self, jint port, jint stick,
                                                            jfloat x, jfloat y) {
  if (port < 0 || port >= PORTS || stick < 0 || stick >= STICKS) return;
  analog[port][stick][0] = x;
  analog[port][stick][1] = y;
}

JNIEXPORT void JNICALL
Java_com_example_dendysegaemu_LibretroBridge_setAudioOutputProfile(JNIEnv *env, jobject self, jint profile) {
  audio_profile = profile;
}

JNIEXPORT void JNICALL
Java_com_example_dendysegaemu_LibretroBridge_setN64GraphicsPreset(JNIEnv *env, jobject self, jint preset) {
  graphics_preset = preset;
}

/*
 * A state file is text:
 *   N64STATE 1
 *   title=<image name>
 *   frames=<count>
 *   profile=<audio profile> preset=<graphics preset>
 *   port<N>=<mask> <x> <y> <right x> <right y>     (one line per port)
 */
JNIEXPORT jboolean JNICALL
Java_com_example_dendysegaemu_LibretroBridge_saveState(JNIEnv *env, jobject self, jstring state_path) {
  char path[4096];
  if (!game_loaded || !path_of(env, state_path, path, sizeof path)) return JNI_FALSE;
  FILE *out = fopen(path, "w");
  if (out == NULL) return JNI_FALSE;
  fprintf(out, "%s\ntitle=%s\nframes=%lld\nprofile=%d preset=%d\n", STATE_MAGIC, title, frames,
          audio_profile, graphics_preset);
  for (int p = 0; p < PORTS; p++) {
    fprintf(out, "port%d=%d %.4f %.4f %.4f %.4f\n", p, input_mask[p], analog[p][0][0], analog[p][0][1],
            analog[p][1][0], analog[p][1][1]);
  }
  int ok = !ferror(out);
  ok = (fclose(out) == 0) && ok;
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_example_dendysegaemu_LibretroBridge_loadState(JNIEnv *env, jobject self, jstring state_path) {
  char path[4096], line[256];
  long long saved_frames;
  int masks[PORTS];
  float sticks[PORTS][STICKS][2];
  if (!game_loaded || !path_of(env, state_path, path, sizeof path)) return JNI_FALSE;
  FILE *in = fopen(path, "r");
  if (in == NULL) return JNI_FALSE;
  int ok = fgets(line, sizeof line, in) && strncmp(line, STATE_MAGIC "\n", sizeof STATE_MAGIC) == 0;
  /* A state of another game is refused. */
  if (ok) {
    char expected[TITLE_LEN + 16];
    snprintf(expected, sizeof expected, "title=%s\n", title);
    ok = fgets(line, sizeof line, in) && strcmp(line, expected) == 0;
  }
  ok = ok && fgets(line, sizeof line, in) && sscanf(line, "frames=%lld", &saved_frames) == 1;
  ok = ok && fgets(line, sizeof line, in);
  for (int p = 0; ok && p < PORTS; p++) {
    int port;
    ok = fgets(line, sizeof line, in) &&
         sscanf(line, "port%d=%d %f %f %f %f", &port, &masks[p], &sticks[p][0][0], &sticks[p][0][1],
                &sticks[p][1][0], &sticks[p][1][1]) == 6 && port == p;
  }
  fclose(in);
  if (!ok) return JNI_FALSE;
  frames = saved_frames;
  memcpy(input_mask, masks, sizeof input_mask);
  memcpy(analog, sticks, sizeof analog);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_example_dendysegaemu_LibretroBridge_pause(JNIEnv *env, jobject self) {
  paused = 1;
}

JNIEXPORT void JNICALL
Java_com_example_dendysegaemu_LibretroBridge_resume(JNIEnv *env, jobject self) {
  paused = 0;
}

JNIEXPORT void JNICALL
Java_com_example_dendysegaemu_LibretroBridge_shutdown(JNIEnv *env, jobject self) {
  game_loaded = 0;
  core_loaded = 0;
  paused = 0;
  frames = 0;
  title[0] = '\0';
  memset(input_mask, 0, sizeof input_mask);
  memset(analog, 0, sizeof analog);
}
