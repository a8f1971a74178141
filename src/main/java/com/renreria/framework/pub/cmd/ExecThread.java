/*
 * Runnable that drains one ExecQueue for the life of its thread. Each pollQueue call runs one
 * handler or blocks until notified.
 */
package com.renreria.framework.pub.cmd;

import java.io.Serializable;

public class ExecThread implements Runnable, Serializable {
  
    private static final long serialVersionUID = -343985511835872348L;
    private ExecQueue execQueue;
  
    public ExecThread(ExecQueue execQueue) {
        this.execQueue = execQueue;
    }
  
    @Override
    public void run(){
        while (true) {
            execQueue.pollQueue();
        }
    }
}
