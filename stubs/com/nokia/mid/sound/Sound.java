// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves. The
// speaker belongs to the device: play prints one line saying what the phone would play.
package com.nokia.mid.sound;

public final class Sound {

  private final int length;

  private final int type;

  public Sound(byte[] data, int type) {
    length = data.length;
    this.type = type;
  }

  public void play(int loop) {
    System.out.println("Sound: the phone plays " + length + " bytes of type " + type + ", "
                       + loop + " time(s)");
  }
}
