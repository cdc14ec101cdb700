package com.evraren.internal.push;

/**
 * The notification LED a push lights: colour as ARGB, and how long it stays on and off.
 * The defaults are the ones SelvasNotiInfoClass falls back to.
 */
public class SelvasPushLEDConf {
    /**
     * Opaque white, on 1 ms and off 2 ms; setLights reads ledOn and ledOff as milliseconds.
     */
    public int ledARGB = 0xFFFFFFFF;
    public int ledOn = 1;
    public int ledOff = 2;

    public SelvasPushLEDConf() {
    }

    public void setLedArgb(int argb) {
        ledARGB = argb;
    }

    public void setLedOn(int on) {
        ledOn = on;
    }

    public void setLedOff(int off) {
        ledOff = off;
    }
}
