/*
 * Derives a plane's orientation from one accelerometer reading and one magnetometer reading, with
 * all angles in radians. init stores the readings and then runs five steps in a fixed order, each
 * reading fields the previous one wrote: calcAngles gives three orientation angles, calcVector
 * turns them into a normal vector and its opposite, calcStrike and calcDip read the normal, and
 * calcAlpha reads the opposite vector. Results stay in fields and are read through the getters, so
 * they hold the values from the last init call.
 */
package nz.tormetec.android.geologicalinspector;

import android.util.Log;

public class Formula {

    float accx, accy, accz;
    float magx, magy, magz;
    double mag_dec;

    double angp, angf, angi;    //orientations
    double vnx, vny, vnz;       //normalVector
    double vcaX, vcaY, vcaZ;   //compassArrowVector
    double angAlpha;
    double strike, dip;

    static final String TAG="Formula";

    void init(float accx, float accy, float accz, float magx, float magy, float magz, float mag_dec){

        this.accx = accx;
        this.accy = accy;
        this.accz = accz;
        this.magx = magx;
        this.magy = magy;
        this.magz = magz;
        this.mag_dec = mag_dec;

        calcAngles();
        calcVector();
        calcStrike();
        calcDip();
        calcAlpha();
    }

    /**
     * Same as the seven-argument init with no declination correction.
     */
    void init(float accx, float accy, float accz, float magx, float magy, float magz){
        init(accx, accy, accz, magx, magy, magz, 0.0f);
    }

    void calcAngles(){

        angf=Math.atan2(accy,accz);
        // Using atan on the ratio of accx to the length of (accy, accz) keeps angi within (-π/2,
        // π/2).
        angi=Math.atan(-1.0f*accx/Math.sqrt((accy*accy)+(accz*accz)));

        // angp comes from the magnetometer readings rotated by angf and angi; the declination
        // below is given in degrees and converted, so 20° adds about 0.349 rad.
        angp=Math.atan2(magx*Math.cos(angi)+magy*Math.sin(angi)*Math.sin(angf)+magz*Math.sin(angi)*Math.cos(angf),
                magy*Math.cos(angf)-magz*Math.sin(angf));

        //mag_dec: magnetic declination
        angp+=mag_dec*Math.PI/180;

        Log.d(TAG,"Angles updated: phi:"+angf+" theta:"+angi+" psi:"+angp);

    }

    void calcVector(){
        vnx = (Math.sin(angf)*Math.sin(angp)+Math.cos(angf)*Math.cos(angp)*Math.sin(angi));
        vny = (Math.cos(angf)*Math.sin(angi)*Math.sin(angp)-Math.cos(angp)*Math.sin(angf));
        vnz = (Math.cos(angf)*Math.cos(angi));

        //opposite direction
        vcaX = vnx * -1;
        vcaY = vny * -1;
        vcaZ = vnz * -1;

        Log.d(TAG,"Vn updated: X:"+vnx+" Y:"+vny+" Z:"+vnz);
    }

    /**
     * The branch is picked from the signs of vnz and vnx so strike lands in (0, 2π): π/2 minus
     * atan spans (0, π) and 3π/2 minus atan spans (π, 2π). Example: vn = (0.5, 0, 0.866) gives
     * π/2, i.e. 90°. When vnx is 0 the ratio is infinite and atan returns ±π/2.
     */
    void calcStrike(){
        if(vnz>0){
            if (vnx>0)
                strike = Math.PI/2-Math.atan(vny/vnx);
            else
                strike = Math.PI*3/2-Math.atan(vny/vnx);
        }else{
            if (vnx>0)
                strike = Math.PI*3/2-Math.atan(vny/vnx);
            else
                strike = Math.PI/2-Math.atan(vny/vnx);
        }

        Log.d(TAG,"Strike:"+strike);
    }

    /**
     * Angle between the normal and the vertical axis, in [0, π/2]; using |vnz| gives both signs
     * the same dip. Example: vn = (0.5, 0, 0.866) gives atan(0.577) = π/6, i.e. 30°.
     */
    void calcDip(){
        if(vnz>0) {
            dip = Math.atan(Math.sqrt((vnx * vnx) + (vny * vny)) / vnz);
        }else{
            dip = Math.atan(Math.sqrt((vnx * vnx) + (vny * vny)) / (vnz*-1));
        }
        Log.d(TAG,"Dip: "+dip);
    }


    /**
     * Measures the arrow vector's angle clockwise from +Y into [0, 2π): (1, 1) gives π/4, (-1, 1)
     * gives 7π/4, (1, -1) gives 3π/4. When vcaX and vcaY are both 0 no branch assigns, so angAlpha
     * keeps its previous value.
     */
    void calcAlpha(){
        //formula for compass arrow direction.
        if(vcaY > 0){
            if ( vcaX > 0)
                angAlpha = Math.atan(vcaX/vcaY);
            else if (vcaX ==0)
                angAlpha = 0;
            else if (vcaX < 0)
                angAlpha = 2 * Math.PI + Math.atan(vcaX/vcaY);
        } else if (vcaY == 0){
            if ( vcaX > 0)
                angAlpha = Math.PI/2;
            else if ( vcaX < 0)
                angAlpha = Math.PI *3/2;
        } else if (vcaY < 0){
            if (vcaX == 0)
                angAlpha = Math.PI;
            else
                angAlpha = Math.PI +Math.atan(vcaX/vcaY);
        }

        Log.d(TAG,"Alpha: "+angAlpha);
    }

    double getAlpha(){
        return angAlpha;
    }
    double getDip(){
        return dip;
    }
    double getStrike(){
        return strike;
    }

    double getAngf() {
        return angf;
    }

    double getAngi() {
        return angi;
    }

    double getAngp() {
        return angp;
    }

    public double getVnx() {
        return vnx;
    }

    public double getVny() {
        return vny;
    }

    public double getVnz() {
        return vnz;
    }

    public float getAccx() {
        return accx;
    }

    public float getAccy() {
        return accy;
    }

    public float getAccz() {
        return accz;
    }

    public float getMagx() {
        return magx;
    }

    public float getMagy() {
        return magy;
    }

    public float getMagz() {
        return magz;
    }
}
