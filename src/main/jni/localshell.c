/*
 * JNI side of com.valmenex.terminal.transport.local.shell.PtyProcessHelper (library "localshell"):
 * runs a program in a new pseudo-terminal and controls it through the master side.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <pty.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <termios.h>
#include <unistd.h>

#define JNI_NAME(name) Java_com_valmenex_terminal_transport_local_shell_PtyProcessHelper_##name

static jfieldID descriptorField(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    return (*env)->GetFieldID(env, cls, "fd", "I");
}

static int descriptorOf(JNIEnv *env, jobject fileDescriptor) {
    return fileDescriptor == NULL ? -1 : (*env)->GetIntField(env, fileDescriptor, descriptorField(env));
}

/* Copies a Java String[] into a NULL-terminated array of C strings (NULL for a null array). */
static char **toCStrings(JNIEnv *env, jobjectArray array) {
    if (array == NULL) {
        return NULL;
    }
    jsize count = (*env)->GetArrayLength(env, array);
    char **result = calloc(count + 1, sizeof(char *));
    for (jsize i = 0; i < count; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = item == NULL ? "" : (*env)->GetStringUTFChars(env, item, NULL);
        result[i] = strdup(chars);
        if (item != NULL) {
            (*env)->ReleaseStringUTFChars(env, item, chars);
        }
    }
    return result;
}

static void freeCStrings(char **strings) {
    if (strings != NULL) {
        for (char **s = strings; *s != NULL; s++) {
            free(*s);
        }
        free(strings);
    }
}

/*
 * Forks cmd in a new session whose controlling terminal is a fresh pty. args is the whole argv
 * (argv[0] included) and envVars the whole environment. The child's pid goes to processId[0]
 * (-1 on failure); the master side comes back as a FileDescriptor, or null on failure.
 */
JNIEXPORT jobject JNICALL JNI_NAME(createSubprocess)(JNIEnv *env, jclass clazz, jstring cmd,
        jobjectArray args, jobjectArray envVars, jintArray processId) {
    const char *path = (*env)->GetStringUTFChars(env, cmd, NULL);
    char *command = strdup(path);
    (*env)->ReleaseStringUTFChars(env, cmd, path);
    char **argv = toCStrings(env, args);
    char **envp = toCStrings(env, envVars);

    int master = -1;
    pid_t pid = forkpty(&master, NULL, NULL, NULL);
    if (pid == 0) {
        sigset_t all;
        sigemptyset(&all);
        sigprocmask(SIG_SETMASK, &all, NULL);
        signal(SIGPIPE, SIG_DFL);
#if defined(__GLIBC__) && (__GLIBC__ > 2 || __GLIBC_MINOR__ >= 34)
        closefrom(3);
#else
        for (int fd = 3; fd < 1024; fd++) {
            close(fd);
        }
#endif
        char *defaultArgv[] = {command, NULL};
        char *emptyEnv[] = {NULL};
        execve(command, argv != NULL ? argv : defaultArgv, envp != NULL ? envp : emptyEnv);
        _exit(127);
    }

    free(command);
    freeCStrings(argv);
    freeCStrings(envp);

    jint childPid = pid > 0 ? pid : -1;
    if (processId != NULL && (*env)->GetArrayLength(env, processId) > 0) {
        (*env)->SetIntArrayRegion(env, processId, 0, 1, &childPid);
    }
    if (pid < 0) {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, result, descriptorField(env), master);
    return result;
}

JNIEXPORT void JNICALL JNI_NAME(setPtyWindowSize)(JNIEnv *env, jclass clazz, jobject fileDescriptor,
        jint row, jint col, jint xpixel, jint ypixel) {
    struct winsize size = {(unsigned short) row, (unsigned short) col,
                           (unsigned short) xpixel, (unsigned short) ypixel};
    ioctl(descriptorOf(env, fileDescriptor), TIOCSWINSZ, &size);
}

JNIEXPORT void JNICALL JNI_NAME(setPtyUTF8Mode)(JNIEnv *env, jclass clazz, jobject fileDescriptor,
        jboolean utf8Mode) {
    int fd = descriptorOf(env, fileDescriptor);
    struct termios tios;
    if (tcgetattr(fd, &tios) == 0) {
        if (utf8Mode) {
            tios.c_iflag |= IUTF8;
        } else {
            tios.c_iflag &= ~IUTF8;
        }
        tcsetattr(fd, TCSANOW, &tios);
    }
}

/* Waits for the child and returns its exit status (128 + signal number when it was killed). */
JNIEXPORT jint JNICALL JNI_NAME(waitFor)(JNIEnv *env, jclass clazz, jint processId) {
    int status = 0;
    while (waitpid(processId, &status, 0) < 0) {
        if (errno != EINTR) {
            return -1;
        }
    }
    if (WIFEXITED(status)) {
        return WEXITSTATUS(status);
    }
    return WIFSIGNALED(status) ? 128 + WTERMSIG(status) : 0;
}

JNIEXPORT void JNICALL JNI_NAME(close)(JNIEnv *env, jclass clazz, jobject fileDescriptor) {
    int fd = descriptorOf(env, fileDescriptor);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, fileDescriptor, descriptorField(env), -1);
    }
}

/* The child leads its own session, so its process group id is its pid. */
JNIEXPORT void JNICALL JNI_NAME(hangupProcessGroup)(JNIEnv *env, jclass clazz, jint processId) {
    kill(-processId, SIGHUP);
}
