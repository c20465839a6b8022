package com.example.gltest;

/**
 * Stand-in for the GPU driver's native extension calls (tiling start/end and buffer preserve),
 * which only a device's GL driver can carry out. Plain stand-in: the calls do nothing, so the
 * renderers run on any host.
 */
public class GLJNILIB {

	public static void setStartQcom(int x, int y, int width, int height) {
	}

	public static void setEndQcom() {
	}

	public static void setPreserveAttrib() {
	}
}
