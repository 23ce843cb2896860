package ru.cymevo;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;

import org.slf4j.Logger;

/**
 * The extended log: an slf4j Logger that appends each message to one file, with the time, the
 * level and the stack trace of a trailing Throwable. Every level is enabled; format arguments are
 * not expanded.
 */
class FileLogger implements InvocationHandler {
    private final File file;

    private FileLogger(File file) {
        this.file = file;
    }

    static Logger create(File file) {
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class[]{Logger.class}, new FileLogger(file));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (Object.class == method.getDeclaringClass()) {
            return method.invoke(this, args);
        }
        // isTraceEnabled() and the like
        if (boolean.class == method.getReturnType()) {
            return true;
        }
        // getName()
        if (null == args) {
            return file.getName();
        }
        PrintWriter out = new PrintWriter(new FileWriter(file, true));
        try {
            out.println(new Date() + " " + method.getName().toUpperCase() + " " + args[0]);
            if (args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace(out);
            }
        } finally {
            out.close();
        }
        return null;
    }
}
