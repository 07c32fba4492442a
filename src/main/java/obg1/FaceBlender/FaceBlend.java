/*
 * Runs a native face-blending routine on three image paths, with the left eye, right eye, nose and
 * mouth each optionally blended, using two face rectangles. The wrapper hands four Haar cascade
 * XML names to PhotoStorage.copyAssetsFile, calls BlendImages with the cascade root path, then
 * deletes that directory. It also exposes a native call that fills in feature rectangles for a
 * given face rectangle.
 */
package obg1.FaceBlender;

import android.content.Context;

import java.io.File;

public class FaceBlend {

   static {
     // Runs once, when the class is first used, so both native methods are bound before any call.
     System.loadLibrary("faceBlend");
   }
   
   public static void BlendImagesWrapper(Context context,String faceAImagePath,String faceBImagePath,String faceCImagePath,
           boolean blendLeftEye,boolean blendRightEye,boolean blendNose ,boolean blendMouth,FaceRect faceA,FaceRect faceB)
   {
	   try
	   {
		   
		   // The cascade copies are made before the native call, which is given only their root
		   // directory.
		   String cascadeRootPath = PhotoStorage.getAssetsPath(context);
		   PhotoStorage.copyAssetsFile(context, "haarcascade_frontalface_alt.xml");
		   PhotoStorage.copyAssetsFile(context, "haarcascade_eye.xml");
		   PhotoStorage.copyAssetsFile(context, "haarcascade_mcs_mouth.xml");
		   PhotoStorage.copyAssetsFile(context, "haarcascade_mcs_nose.xml");
		   BlendImages(cascadeRootPath,faceAImagePath, faceBImagePath, faceCImagePath, blendLeftEye, blendRightEye, blendNose, blendMouth,faceA,faceB);
			// garbage collection
	        System.gc();
	        // If an earlier step throws, this line is skipped and the directory is left in place.
	        PhotoStorage.deleteDirectory(new File(cascadeRootPath));
	   }catch(Exception ex)
	   {
		   ex.printStackTrace();
	   }
   }
   
   public static native void BlendImages(String cascadeRootPath,String faceAImagePath,String faceBImagePath,String faceCImagePath,
		                                 boolean blendLeftEye,boolean blendRightEye,
		                                 boolean blendNose ,boolean blendMouth,FaceRect faceA,FaceRect faceB);
   
   public static native void UpdateFaceData(FaceRect face,FaceRect eye1,FaceRect eye2,FaceRect nose,FaceRect mouth);
}
