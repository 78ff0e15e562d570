package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/** This class provides methods for dealing with colors in the CIE L*a*b* (<i>Lab</i>) color space,
 * which is a absolute device-independent color model.
 */
public final class LabColorSpace extends ColorSpace {

	private float[] whitePoint,range,adaptation,inverseAdaptation;

	static final LabColorSpace D50Space = new LabColorSpace(CalibratedRGBColorSpace.D50White,null,null);
	static final LabColorSpace D65Space = new LabColorSpace(CalibratedRGBColorSpace.D65White,null,null);

	LabColorSpace(float[] whitePoint, float[] blackPoint, float[] range){
		super(ColorSpace.TYPE_Lab,3);
		this.whitePoint = whitePoint;
		// The range is {aMin, aMax, bMin, bMax}; null means -100..100 for both a* and b*.
		this.range = (range==null) ? new float[]{-100,100,-100,100} : range;
		this.adaptation = CalibratedRGBColorSpace.adaptationMatrix(CalibratedRGBColorSpace.D50White,whitePoint);
		this.inverseAdaptation = CalibratedRGBColorSpace.adaptationMatrix(whitePoint,CalibratedRGBColorSpace.D50White);
	}

	/**
	 * Return a String representation of this ColorSpace, suitable for debugging
	 */
	public String toString(){
		return "[LabColorSpace: wp=["+whitePoint[0]+" "+whitePoint[1]+" "+whitePoint[2]+"] range=["+range[0]+" "+range[1]+" "+range[2]+" "+range[3]+"]]";
	}
	
	/**
	 * Clamps in place, L to 0..100 and a*, b* to range, then scales each to 0..1. With the default
	 * range, L=50, a=0, b=-50 gives 0.5, 0.5, 0.25.
	 */
	float[] normalize(float[] val){
		if(val[0]<0) val[0]=0; else if(val[0]>100) val[0]=100;
		if(val[1]<range[0]) val[1]=range[0]; else if(val[1]>range[1]) val[1]=range[1];
		if(val[2]<range[2]) val[2]=range[2]; else if(val[2]>range[3]) val[2]=range[3];
		val[0]/=100f;
		val[1]=(val[1]-range[0])/(range[1]-range[0]);
		val[2]=(val[2]-range[2])/(range[3]-range[2]);
		return val;
	}
	
	/**
	 * Inverse of normalize, also in place; input outside 0..1 is clamped, so the output always
	 * stays within 0..100 and range.
	 */
	float[] denormalize(float[] val){
		val[0]=Math.max(Math.min(1f,val[0]),0f)*100f;
		val[1]=Math.max(Math.min(range[1],val[1]*(range[1]-range[0])+range[0]),range[0]);
		val[2]=Math.max(Math.min(range[3],val[2]*(range[3]-range[2])+range[2]),range[2]);
		return val;
	}
	
	/**
	 * Lab to XYZ scaled by whitePoint, using the CIE linear segment for dark values. The xyz array
	 * is filled when given, otherwise allocated.
	 */
	static float[] labToXyz(float[] Lab, float[] whitePoint, float[] xyz){
		if(xyz==null)
			xyz = new float[3];
		float L = Lab[0]; // 0 ~ 100
		float a = Lab[1];
		float b = Lab[2];
		// L=100 gives Y=1, so a white Lab value maps exactly onto whitePoint.
		double Y = (L > 8) ? Math.pow((L+16)/116, 3) : L / 903.2962962962963;
		double fy = (Y > 0.008856451679035631) ? ((L+16)/116) : ((903.2962962962963 * Y + 16) / 116);
		double fx = fy + a / 500;
		double fz = fy - b / 200;
		double X = (fx*fx*fx > 0.008856451679035631) ? fx*fx*fx : (116*fx-16)/903.2962962962963;
		double Z = (fz*fz*fz > 0.008856451679035631) ? fz*fz*fz : (116*fz-16)/903.2962962962963;	
		xyz[0] = (float)(X * whitePoint[0]);
		xyz[1] = (float)(Y * whitePoint[1]);
		xyz[2] = (float)(Z * whitePoint[2]);
		return xyz;
	}
	
	/**
	 * Inverse of labToXyz; every whitePoint component must be non-zero, as each is a divisor.
	 */
	static float[] xyzToLab(float[] xyz, float[] whitePoint, float[] Lab){
		if(Lab==null)
			Lab = new float[3];
		double Xr = xyz[0] / whitePoint[0];
		double Yr = xyz[1] / whitePoint[1];
		double Zr = xyz[2] / whitePoint[2];
		double fX = (Xr > 0.008856451679035631) ? Math.pow(Xr,1/3d) : (903.2962962962963 * Xr + 16) / 116;
		double fY = (Yr > 0.008856451679035631) ? Math.pow(Yr,1/3d) : (903.2962962962963 * Yr + 16) / 116;
		double fZ = (Zr > 0.008856451679035631) ? Math.pow(Zr,1/3d) : (903.2962962962963 * Zr + 16) / 116;
		Lab[0] = (float)(116 * fY - 16);
		Lab[1] = (float)(500 * (fX - fY));
		Lab[2] = (float)(200 * (fY - fZ));
		return Lab;
	}
	
	public float[] toRGB(float[] val){
		return CalibratedRGBColorSpace.gammaEncode(toCIEXYZ(val));
	}
	
	public float[] fromRGB(float[] val){
		return fromCIEXYZ(CalibratedRGBColorSpace.gammaDecode(val));
	}
	
	/**
	 * The XYZ given is relative to D50, as ColorSpace's are, and is adapted to this space's white
	 * point first. ColorSpace callers expect components in 0..1, hence the final normalize.
	 */
	public float[] fromCIEXYZ( float[] xyz ) {
		float[] ret = xyzToLab(CalibratedRGBColorSpace.multiplyVector(xyz, adaptation), whitePoint,null);
		ret[1] = Math.max(range[0],Math.min(range[1],ret[1]));  // kludge
		ret[2] = Math.max(range[2],Math.min(range[3],ret[2]));
		return normalize(ret);
	}

	/**
	 * Expects normalized 0..1 input, which is left as it is; the XYZ returned is adapted from this
	 * space's white point to D50.
	 */
	public float[] toCIEXYZ( float[] val ) {
		return CalibratedRGBColorSpace.multiplyVector(labToXyz(denormalize(val.clone()), whitePoint, null ), inverseAdaptation);
	}
	
	/**
	 * Returns a copy so callers cannot change this space's white point.
	 */
	float[] getWhitePoint(){
			float[] out = new float[whitePoint.length];
			System.arraycopy(whitePoint,0,out,0,out.length);
			return out;
	}	

	/**
	 * Returns a copy so callers cannot change the range.
	 */
	float[] getRange(){
			float[] out = new float[range.length];
			System.arraycopy(range,0,out,0,out.length);
			return out;
	}
		
	public boolean equals( Object o ) {
		return o==this||( o instanceof LabColorSpace &&
			CalibratedRGBColorSpace.equalArrays( ( (LabColorSpace)o ).whitePoint, whitePoint )&&
			CalibratedRGBColorSpace.equalArrays( ( (LabColorSpace)o ).range, range ) );
	}
	
	/**
	 * Built from the same two arrays as equals, so equal spaces hash alike.
	 */
	public int hashCode(){
		int i = CalibratedRGBColorSpace.hashArray(whitePoint);
		int j = CalibratedRGBColorSpace.hashArray(range);
		return i^(j<<16)^(j>>>16);
	}

 /**
  * Return a Color object from L, a & b values in the D50 CIE-L*ab ColorSpace.
	* L is in the range 0..100, a and b are in the range -100..100
	*/
	public static Color getColor( float L, float a, float b ) {
		return getColor(L,a,b,1f);
	}
		
	/** 
	 * Return a Color object from L, a*, b* and alpha values
	 * @param L lightness in the range 0 to 100
	 * @param a greenness/redness component in the range -100 to 100
	 * @param b blueness/yellowness component in the range -100 to 100
	 * @param alpha the alpha value of the Color
	 */
	public static Color getColor( float L, float a, float b, float alpha ) {
		return D50Space.toColor(new float[]{L,a,b},alpha);
	}

	/**
	* Like {@link #getColor getColor} but using the D65 whitepoint
	*/
	public static Color getColorD65( float L, float a, float b ) {
		return LabColorSpace.D65Space.toColor(new float[]{L,a,b},1f);
	}

	/**
	 * c is normalized in place; getColor passes a fresh array so no caller data is altered.
	 */
	Color toColor( float[] c, float alpha ) {
		normalize(c);
		return new Color(this,c,alpha);
	}

}
