/* Stand-in for the probe hardware (tests and the start): preloaded into the JVM, it serves the usbfs
 * URB ioctls on descriptors of a "usbfs-standin" FIFO from the packets the Java generator writes. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <linux/usbdevice_fs.h>

#define MAX_FD 4096
#define MAX_URBS 64
#define ISO_IN_ENDPOINT 0x82

struct stream {
    struct usbdevfs_urb *urbs[MAX_URBS]; /* submitted, oldest first */
    int discarded[MAX_URBS];
    int count;
    int gone; /* EOF seen: the probe was pulled, every later call fails with ENODEV */
    unsigned generation; /* counts closes, so a read that outlives its descriptor marks nothing */
};

static struct stream streams[MAX_FD];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int is_standin(int fd) {
    char link[64], target[512];
    snprintf(link, sizeof link, "/proc/self/fd/%d", fd);
    ssize_t n = readlink(link, target, sizeof target - 1);
    if (n <= 0) return 0;
    target[n] = 0;
    return strstr(target, "usbfs-standin") != NULL;
}

static int fail(int err) {
    errno = err;
    return -1;
}

static void take(struct stream *s, int i) {
    memmove(&s->urbs[i], &s->urbs[i + 1], (s->count - i - 1) * sizeof s->urbs[0]);
    memmove(&s->discarded[i], &s->discarded[i + 1], (s->count - i - 1) * sizeof s->discarded[0]);
    s->count--;
}

/* Fills each iso packet of the URB with one packet read from the stream. 0 on EOF. */
static int fill(int fd, struct usbdevfs_urb *urb) {
    char *p = urb->buffer;
    int total = 0;
    for (int i = 0; i < urb->number_of_packets; i++) {
        unsigned int want = urb->iso_frame_desc[i].length, got = 0;
        while (got < want) {
            ssize_t n = read(fd, p + got, want - got);
            if (n == 0) return 0;
            if (n < 0 && errno != EINTR) return 0;
            if (n > 0) got += n;
        }
        urb->iso_frame_desc[i].actual_length = got;
        urb->iso_frame_desc[i].status = 0;
        p += want;
        total += got;
    }
    urb->actual_length = total;
    urb->error_count = 0;
    urb->status = 0;
    return 1;
}

static int submit(struct stream *s, struct usbdevfs_urb *urb) {
    if (s->gone) return fail(ENODEV);
    int size = 0;
    for (int i = 0; i < urb->number_of_packets; i++) size += urb->iso_frame_desc[i].length;
    if (urb->type != USBDEVFS_URB_TYPE_ISO || urb->endpoint != ISO_IN_ENDPOINT
        || urb->number_of_packets <= 0 || size > urb->buffer_length || s->count == MAX_URBS)
        return fail(EINVAL);
    s->discarded[s->count] = 0;
    s->urbs[s->count++] = urb;
    return 0;
}

static int discard(struct stream *s, struct usbdevfs_urb *urb) {
    if (s->gone) return fail(ENODEV);
    for (int i = 0; i < s->count; i++) {
        if (s->urbs[i] == urb) {
            s->discarded[i] = 1;
            return 0;
        }
    }
    return fail(EINVAL);
}

static int reap(int fd, void **out, int wait) {
    struct usbdevfs_urb *urb = NULL;
    unsigned generation;
    for (;;) {
        pthread_mutex_lock(&lock);
        struct stream *s = &streams[fd];
        if (s->gone) {
            pthread_mutex_unlock(&lock);
            return fail(ENODEV);
        }
        for (int i = 0; i < s->count && urb == NULL; i++) {
            if (s->discarded[i]) {
                urb = s->urbs[i];
                take(s, i);
                urb->status = -ENOENT;
                urb->actual_length = 0;
                for (int k = 0; k < urb->number_of_packets; k++) urb->iso_frame_desc[k].actual_length = 0;
            }
        }
        if (urb != NULL) {
            pthread_mutex_unlock(&lock);
            *out = urb;
            return 0;
        }
        struct pollfd pfd = {fd, POLLIN, 0};
        if (s->count > 0 && (wait || poll(&pfd, 1, 0) > 0)) {
            urb = s->urbs[0];
            take(s, 0);
            generation = s->generation;
            pthread_mutex_unlock(&lock);
            break;
        }
        pthread_mutex_unlock(&lock);
        if (!wait) return fail(EAGAIN);
        usleep(10000);
    }
    if (!fill(fd, urb)) {
        pthread_mutex_lock(&lock);
        if (streams[fd].generation == generation) {
            streams[fd].gone = 1;
            streams[fd].count = 0;
        }
        pthread_mutex_unlock(&lock);
        return fail(ENODEV);
    }
    *out = urb;
    return 0;
}

int ioctl(int fd, unsigned long request, ...) {
    static int (*real_ioctl)(int, unsigned long, ...);
    va_list ap;
    va_start(ap, request);
    void *arg = va_arg(ap, void *);
    va_end(ap);
    int nr = request & 0xff;
    if (((request >> 8) & 0xff) == 'U' && nr >= 10 && nr <= 13 && fd >= 0 && fd < MAX_FD && is_standin(fd)) {
        if (nr == 12 || nr == 13) return reap(fd, arg, nr == 12);
        pthread_mutex_lock(&lock);
        int rc = nr == 10 ? submit(&streams[fd], arg) : discard(&streams[fd], arg);
        pthread_mutex_unlock(&lock);
        return rc;
    }
    if (real_ioctl == NULL) real_ioctl = dlsym(RTLD_NEXT, "ioctl");
    return real_ioctl(fd, request, arg);
}

/* A closed descriptor forgets its URBs, so a reused number starts clean. */
int close(int fd) {
    static int (*real_close)(int);
    if (real_close == NULL) real_close = dlsym(RTLD_NEXT, "close");
    if (fd >= 0 && fd < MAX_FD) {
        pthread_mutex_lock(&lock);
        unsigned generation = streams[fd].generation + 1;
        memset(&streams[fd], 0, sizeof streams[fd]);
        streams[fd].generation = generation;
        pthread_mutex_unlock(&lock);
    }
    return real_close(fd);
}
