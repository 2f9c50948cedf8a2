/*
 * Static fields shared by the location and sensor code, holding the latest fix, the readings and
 * the derived dip and strike.
 */
package nz.tormetec.android.geologicalinspector;

import android.location.Location;

class SensorData {
    static Location location = null;

    static float accx;
    static  float accy;
    static float accz;
    static float magx;
    static  float magy;
    static float magz;
    static double angf,angi,angp;
    static double vnx,vny,vnz,alpha;
    static float mag_dec;

    static double strike;
    static double dip;

}
