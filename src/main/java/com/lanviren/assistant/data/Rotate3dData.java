/*
 * Plain holder pairing integer X and Y coordinates with a float angle.
 */
package com.lanviren.assistant.data;

public class Rotate3dData {
	public int X = 0;
	public int Y = 0;
	public float Angle = 0.0f;
	
	public Rotate3dData(int x, int y, float angle){
		X=x;
		Y=y;
		Angle=angle;
	}
}
