/*
 * Binds open, ioctl and close from the C library through JNA; the ioctl overloads let a request
 * take a number, pointer, structure or by-reference argument.
 */
package app.render;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public interface UsbLibrary extends Library {

    int O_RDONLY = 0x0;
    int O_WRONLY = 0x1;
    int O_RDWR   = 0x2;

    UsbLibrary INSTANCE = Native.load("c", UsbLibrary.class);

    int open(String path, int flags);
    /**
     * Declaring LastErrorException makes JNA throw it with errno on failure. open and close lack
     * it, so they report failure only through the returned int.
     */
    int ioctl(int fd, int request, long arg) throws LastErrorException;
    int ioctl(int fd, int request, Pointer arg) throws LastErrorException;
    int ioctl(int fd, int request, Structure arg) throws LastErrorException;
    int ioctl(int fd, int request, IntByReference arg) throws LastErrorException;
    int ioctl(int fd, int request, PointerByReference arg) throws LastErrorException;
    int close(int fd);
}
