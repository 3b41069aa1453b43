/*
 * Stand-in for the native Windows registry library that RegKey loads (ps-jni-vc-v8_50): the
 * native methods of com.melmera.util.RegKey and RegKeyIterator over a registry kept as folders
 * on disk. A key is a folder; each of its values is a file in it, whose first byte is its type
 * ('S' string, 'I' int) and whose rest is its data. The registry's root is the folder that
 * REGKEY_ROOT names, else $HOME/.regkey; the root keys CLASSES_ROOT to DYN_DATA are folders in it.
 * Failures reach Java as RegKeyException, RegKeyNotFoundException or
 * RegKeyIncompatibleTypeException.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <ftw.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/inotify.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_KEYS 1024
#define ROOT_FIRST 0x80000000u
#define ROOT_LAST 0x80000006u

static const char *root_names[] = {
    "CLASSES_ROOT", "CURRENT_USER", "LOCAL_MACHINE", "USERS",
    "PERFORMANCE_DATA", "CURRENT_CONFIG", "DYN_DATA"
};
/* the folder of open key handle h is keys[h - 1] */
static char *keys[MAX_KEYS];
static pthread_mutex_t keys_lock = PTHREAD_MUTEX_INITIALIZER;

static void fail(JNIEnv *env, const char *cls, const char *what, const char *name)
{
    char cname[96], msg[PATH_MAX + 128];
    snprintf(cname, sizeof cname, "com/melmera/util/%s", cls);
    snprintf(msg, sizeof msg, "%s: %s", what, name);
    jclass c = (*env)->FindClass(env, cname);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static int is_dir(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* mkdir -p */
static int make_dirs(char *path)
{
    for (char *p = path + 1; *p; p++) {
        if (*p != '/')
            continue;
        *p = '\0';
        int bad = mkdir(path, 0777) != 0 && errno != EEXIST;
        *p = '/';
        if (bad)
            return -1;
    }
    if (mkdir(path, 0777) != 0 && errno != EEXIST)
        return -1;
    return is_dir(path) ? 0 : -1;
}

/* The folder of key handle h into buf (PATH_MAX); 0, with an exception, when h is no open key. */
static int key_path(JNIEnv *env, jint h, char *buf)
{
    unsigned int u = (unsigned int) h;
    if (u >= ROOT_FIRST && u <= ROOT_LAST) {
        const char *root = getenv("REGKEY_ROOT");
        const char *home = getenv("HOME");
        if (root != NULL && *root)
            snprintf(buf, PATH_MAX, "%s/%s", root, root_names[u - ROOT_FIRST]);
        else
            snprintf(buf, PATH_MAX, "%s/.regkey/%s", home ? home : ".", root_names[u - ROOT_FIRST]);
        if (make_dirs(buf) == 0)
            return 1;
        fail(env, "RegKeyException", "cannot create the registry root", buf);
        return 0;
    }
    pthread_mutex_lock(&keys_lock);
    int ok = h > 0 && h <= MAX_KEYS && keys[h - 1] != NULL;
    if (ok)
        snprintf(buf, PATH_MAX, "%s", keys[h - 1]);
    pthread_mutex_unlock(&keys_lock);
    if (!ok) {
        char n[16];
        snprintf(n, sizeof n, "%d", (int) h);
        fail(env, "RegKeyException", "not an open key handle", n);
    }
    return ok;
}

/* The path of name (a subkey path or a value) under key h, with '\' made '/'. */
static int child_path(JNIEnv *env, jint h, jstring name, char *buf)
{
    if (name == NULL) {
        fail(env, "RegKeyException", "no name given", "null");
        return 0;
    }
    if (!key_path(env, h, buf))
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    if (s == NULL)
        return 0;
    size_t len = strlen(buf);
    size_t n = (size_t) snprintf(buf + len, PATH_MAX - len, "/%s", s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    if (n >= PATH_MAX - len) {
        fail(env, "RegKeyException", "name too long", buf);
        return 0;
    }
    for (char *p = buf + len; *p; p++)
        if (*p == '\\')
            *p = '/';
    return 1;
}

static jint new_handle(JNIEnv *env, const char *path)
{
    pthread_mutex_lock(&keys_lock);
    for (int i = 0; i < MAX_KEYS; i++) {
        if (keys[i] == NULL && (keys[i] = strdup(path)) != NULL) {
            pthread_mutex_unlock(&keys_lock);
            return i + 1;
        }
    }
    pthread_mutex_unlock(&keys_lock);
    fail(env, "RegKeyException", "too many open keys", path);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_melmera_util_RegKey_regCreateKey(JNIEnv *env, jobject self, jint h, jstring name, jint flags)
{
    char path[PATH_MAX];
    if (!child_path(env, h, name, path))
        return 0;
    if (make_dirs(path) != 0) {
        fail(env, "RegKeyException", "cannot create key", path);
        return 0;
    }
    return new_handle(env, path);
}

JNIEXPORT jint JNICALL
Java_com_melmera_util_RegKey_regOpenKey(JNIEnv *env, jobject self, jint h, jstring name, jint flags)
{
    char path[PATH_MAX];
    if (!child_path(env, h, name, path))
        return 0;
    if (!is_dir(path)) {
        fail(env, "RegKeyNotFoundException", "no such key", path);
        return 0;
    }
    return new_handle(env, path);
}

JNIEXPORT void JNICALL
Java_com_melmera_util_RegKey_regCloseKey(JNIEnv *env, jobject self, jint h)
{
    pthread_mutex_lock(&keys_lock);
    if (h > 0 && h <= MAX_KEYS) {
        free(keys[h - 1]);
        keys[h - 1] = NULL;
    }
    pthread_mutex_unlock(&keys_lock);
}

JNIEXPORT void JNICALL
Java_com_melmera_util_RegKey_regRenameSubKey(JNIEnv *env, jobject self, jint h, jstring oldname, jstring newname)
{
    char from[PATH_MAX], to[PATH_MAX];
    if (!child_path(env, h, oldname, from) || !child_path(env, h, newname, to))
        return;
    if (!is_dir(from))
        fail(env, "RegKeyNotFoundException", "no such key", from);
    else if (access(to, F_OK) == 0)
        fail(env, "RegKeyException", "already exists", to);
    else if (rename(from, to) != 0)
        fail(env, "RegKeyException", strerror(errno), from);
}

/* Deletes a key that has no subkeys, with its values. */
JNIEXPORT void JNICALL
Java_com_melmera_util_RegKey_regDeleteSubKey(JNIEnv *env, jobject self, jint h, jstring name)
{
    char path[PATH_MAX], entry[PATH_MAX * 2];
    if (!child_path(env, h, name, path))
        return;
    DIR *dir = is_dir(path) ? opendir(path) : NULL;
    if (dir == NULL) {
        fail(env, "RegKeyNotFoundException", "no such key", path);
        return;
    }
    struct dirent *e;
    while ((e = readdir(dir)) != NULL) {
        snprintf(entry, sizeof entry, "%s/%s", path, e->d_name);
        if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..") && is_dir(entry)) {
            closedir(dir);
            fail(env, "RegKeyException", "key has subkeys", path);
            return;
        }
    }
    rewinddir(dir);
    while ((e = readdir(dir)) != NULL) {
        snprintf(entry, sizeof entry, "%s/%s", path, e->d_name);
        if (!is_dir(entry))
            unlink(entry);
    }
    closedir(dir);
    if (rmdir(path) != 0)
        fail(env, "RegKeyException", strerror(errno), path);
}

JNIEXPORT void JNICALL
Java_com_melmera_util_RegKey_regDeleteValue(JNIEnv *env, jobject self, jint h, jstring name)
{
    char path[PATH_MAX];
    if (!child_path(env, h, name, path))
        return;
    if (is_dir(path) || unlink(path) != 0)
        fail(env, "RegKeyException", "no such value", path);
}

/* The data of value name of key h, whose type must be type: malloc'd, or NULL with an exception. */
static char *read_value(JNIEnv *env, jint h, jstring name, char type)
{
    char path[PATH_MAX];
    struct stat st;
    if (!child_path(env, h, name, path))
        return NULL;
    FILE *f = (stat(path, &st) == 0 && S_ISREG(st.st_mode)) ? fopen(path, "r") : NULL;
    if (f == NULL) {
        fail(env, "RegKeyException", "no such value", path);
        return NULL;
    }
    char *data = malloc((size_t) st.st_size + 1);
    size_t n = data ? fread(data, 1, (size_t) st.st_size, f) : 0;
    fclose(f);
    if (data == NULL) {
        fail(env, "RegKeyException", "out of memory", path);
        return NULL;
    }
    data[n] = '\0';
    if (n == 0 || data[0] != type) {
        free(data);
        fail(env, "RegKeyIncompatibleTypeException", "value has another type", path);
        return NULL;
    }
    return data;
}

static void write_value(JNIEnv *env, jint h, jstring name, char type, const char *data)
{
    char path[PATH_MAX];
    if (!child_path(env, h, name, path))
        return;
    FILE *f = fopen(path, "w");
    if (f == NULL) {
        fail(env, "RegKeyException", strerror(errno), path);
        return;
    }
    fputc(type, f);
    fputs(data, f);
    if (fclose(f) != 0)
        fail(env, "RegKeyException", strerror(errno), path);
}

JNIEXPORT jint JNICALL
Java_com_melmera_util_RegKey_regQueryIntValue(JNIEnv *env, jobject self, jint h, jstring name)
{
    char *data = read_value(env, h, name, 'I');
    if (data == NULL)
        return 0;
    jint value = (jint) strtol(data + 1, NULL, 10);
    free(data);
    return value;
}

JNIEXPORT jstring JNICALL
Java_com_melmera_util_RegKey_regQueryStringValue(JNIEnv *env, jobject self, jint h, jstring name)
{
    char *data = read_value(env, h, name, 'S');
    if (data == NULL)
        return NULL;
    jstring value = (*env)->NewStringUTF(env, data + 1);
    free(data);
    return value;
}

JNIEXPORT void JNICALL
Java_com_melmera_util_RegKey_regSetIntValue(JNIEnv *env, jobject self, jint h, jstring name, jint value)
{
    char data[16];
    snprintf(data, sizeof data, "%d", (int) value);
    write_value(env, h, name, 'I', data);
}

JNIEXPORT void JNICALL
Java_com_melmera_util_RegKey_regSetStringValue(JNIEnv *env, jobject self, jint h, jstring name, jstring value)
{
    if (value == NULL) {
        fail(env, "RegKeyException", "no data given", "null");
        return;
    }
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    if (s == NULL)
        return;
    write_value(env, h, name, 'S', s);
    (*env)->ReleaseStringUTFChars(env, value, s);
}

/* The index-th name, in name order, of key h's subkeys (dirs) or values; NULL past the last. */
static jstring enum_name(JNIEnv *env, jint h, jint index, int dirs)
{
    char path[PATH_MAX], entry[PATH_MAX * 2];
    struct dirent **list;
    if (!key_path(env, h, path))
        return NULL;
    int n = scandir(path, &list, NULL, alphasort);
    if (n < 0) {
        fail(env, "RegKeyException", strerror(errno), path);
        return NULL;
    }
    jstring found = NULL;
    int seen = 0;
    for (int i = 0; i < n; i++) {
        const char *e = list[i]->d_name;
        snprintf(entry, sizeof entry, "%s/%s", path, e);
        if (found == NULL && strcmp(e, ".") && strcmp(e, "..") && is_dir(entry) == dirs && seen++ == index)
            found = (*env)->NewStringUTF(env, e);
        free(list[i]);
    }
    free(list);
    return found;
}

JNIEXPORT jstring JNICALL
Java_com_melmera_util_RegKeyIterator_regEnumKey(JNIEnv *env, jobject self, jint h, jint index)
{
    return enum_name(env, h, index, 1);
}

JNIEXPORT jstring JNICALL
Java_com_melmera_util_RegKeyIterator_regEnumValue(JNIEnv *env, jobject self, jint h, jint index)
{
    return enum_name(env, h, index, 0);
}

/* the watch that regWaitForChange sets up on this thread: its folders by watch descriptor */
static __thread int watch_fd;
static __thread uint32_t watch_mask;
static __thread char **watch_paths;
static __thread int watch_max;

static int add_watch(const char *path, const struct stat *st, int type, struct FTW *ftw)
{
    if (type != FTW_D)
        return 0;
    int wd = inotify_add_watch(watch_fd, path, watch_mask);
    if (wd < 0)
        return -1;
    if (wd >= watch_max) {
        char **grown = realloc(watch_paths, sizeof(char *) * (size_t) (wd + 16));
        if (grown == NULL)
            return -1;
        memset(grown + watch_max, 0, sizeof(char *) * (size_t) (wd + 16 - watch_max));
        watch_paths = grown;
        watch_max = wd + 16;
    }
    free(watch_paths[wd]);
    watch_paths[wd] = strdup(path);
    return 0;
}

/* With watchSubTree, a key created below the watched one is watched too. */
static void watch_created(const struct inotify_event *ev)
{
    char path[PATH_MAX * 2];
    if ((ev->mask & (IN_CREATE | IN_MOVED_TO)) && (ev->mask & IN_ISDIR)
        && ev->wd < watch_max && watch_paths[ev->wd] != NULL) {
        snprintf(path, sizeof path, "%s/%s", watch_paths[ev->wd], ev->name);
        nftw(path, add_watch, 16, FTW_PHYS);
    }
}

/* Whether an event is a change that the REG_NOTIFY_* flags select. */
static int selected(uint32_t mask, jint flags)
{
    uint32_t names = IN_CREATE | IN_DELETE | IN_MOVED_FROM | IN_MOVED_TO;
    if (mask & (IN_DELETE_SELF | IN_IGNORED))
        return 1;
    if ((mask & IN_ATTRIB) && (flags & (0x0002 | 0x0008)))
        return 1;
    if (mask & IN_ISDIR)
        return (mask & names) && (flags & 0x0001);
    return (mask & (IN_CLOSE_WRITE | IN_DELETE | IN_MOVED_FROM | IN_MOVED_TO)) && (flags & 0x0004);
}

/* Blocks until key h, or with watchSubTree any key below it, changes as the flags select. */
JNIEXPORT void JNICALL
Java_com_melmera_util_RegKey_regWaitForChange(JNIEnv *env, jobject self, jint h, jboolean subtree, jint flags)
{
    char path[PATH_MAX];
    char buf[4096] __attribute__((aligned(__alignof__(struct inotify_event))));
    if (!key_path(env, h, path))
        return;
    watch_mask = IN_DELETE_SELF | IN_CREATE | IN_DELETE | IN_MOVED_FROM | IN_MOVED_TO
        | IN_CLOSE_WRITE | IN_ATTRIB;
    watch_fd = inotify_init1(IN_CLOEXEC);
    if (watch_fd < 0) {
        fail(env, "RegKeyException", strerror(errno), path);
        return;
    }
    int bad = subtree ? nftw(path, add_watch, 16, FTW_PHYS) != 0
                      : inotify_add_watch(watch_fd, path, watch_mask) < 0;
    while (!bad) {
        ssize_t n = read(watch_fd, buf, sizeof buf);
        if (n <= 0) {
            bad = errno != EINTR;
            continue;
        }
        for (char *p = buf; p < buf + n; p += sizeof(struct inotify_event) + ((struct inotify_event *) p)->len) {
            if (selected(((struct inotify_event *) p)->mask, flags))
                goto changed;
            if (subtree)
                watch_created((struct inotify_event *) p);
        }
    }
    fail(env, "RegKeyException", strerror(errno), path);
changed:
    close(watch_fd);
    for (int i = 0; i < watch_max; i++)
        free(watch_paths[i]);
    free(watch_paths);
    watch_paths = NULL;
    watch_max = 0;
}
