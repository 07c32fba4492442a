// faceBlend.cpp - JNI library "faceBlend" for obg1.FaceBlender.FaceBlend.
// Finds the face (Haar cascades or a given FaceRect) in images A and B at 480x640,
// blends the selected eyes/nose/mouth of B onto A and writes the result C as JPEG.
// UpdateFaceData fills the feature boxes of a face rect by fixed proportions.

#include <jni.h>
#include <opencv2/opencv.hpp>
#include <algorithm>
#include <string>
#include <vector>

static const int kWidth = 480;
static const int kHeight = 640;

struct FaceFeatures { cv::Rect eye1, eye2, nose, mouth; };

// Fixed feature boxes as proportions of the face rect (any coordinate space).
static FaceFeatures proportionalFeatures(const cv::Rect &f)
{
    FaceFeatures r;
    r.eye1  = cv::Rect(f.x + f.width * 15 / 100, f.y + f.height * 25 / 100, f.width * 30 / 100, f.height * 22 / 100);
    r.eye2  = cv::Rect(f.x + f.width * 55 / 100, f.y + f.height * 25 / 100, f.width * 30 / 100, f.height * 22 / 100);
    r.nose  = cv::Rect(f.x + f.width * 35 / 100, f.y + f.height * 49 / 100, f.width * 30 / 100, f.height * 22 / 100);
    r.mouth = cv::Rect(f.x + f.width * 27 / 100, f.y + f.height * 72 / 100, f.width * 46 / 100, f.height * 20 / 100);
    return r;
}

static bool readRect(JNIEnv *env, jobject obj, cv::Rect &r)
{
    if (obj == NULL) return false;
    jclass cls = env->GetObjectClass(obj);
    r.x = env->GetIntField(obj, env->GetFieldID(cls, "x", "I"));
    r.y = env->GetIntField(obj, env->GetFieldID(cls, "y", "I"));
    r.width = env->GetIntField(obj, env->GetFieldID(cls, "w", "I"));
    r.height = env->GetIntField(obj, env->GetFieldID(cls, "h", "I"));
    env->DeleteLocalRef(cls);
    return true;
}

static void writeRect(JNIEnv *env, jobject obj, const cv::Rect &r)
{
    if (obj == NULL) return;
    jclass cls = env->GetObjectClass(obj);
    env->SetIntField(obj, env->GetFieldID(cls, "x", "I"), r.x);
    env->SetIntField(obj, env->GetFieldID(cls, "y", "I"), r.y);
    env->SetIntField(obj, env->GetFieldID(cls, "w", "I"), r.width);
    env->SetIntField(obj, env->GetFieldID(cls, "h", "I"), r.height);
    env->DeleteLocalRef(cls);
}

static std::string getString(JNIEnv *env, jstring s)
{
    if (s == NULL) return std::string();
    const char *chars = env->GetStringUTFChars(s, NULL);
    std::string result = chars ? chars : "";
    if (chars) env->ReleaseStringUTFChars(s, chars);
    return result;
}

static bool byArea(const cv::Rect &a, const cv::Rect &b) { return a.area() < b.area(); }

// Largest detection of the cascade inside the given region of gray (image coordinates).
static bool detectLargest(cv::CascadeClassifier &cascade, const cv::Mat &gray, cv::Rect region, cv::Size minSize, cv::Rect &out)
{
    region &= cv::Rect(0, 0, gray.cols, gray.rows);
    if (cascade.empty() || region.width < minSize.width || region.height < minSize.height) return false;
    std::vector<cv::Rect> found;
    cascade.detectMultiScale(gray(region), found, 1.1, 3, 0, minSize);
    if (found.empty()) return false;
    out = *std::max_element(found.begin(), found.end(), byArea) + region.tl();
    return true;
}

struct Cascades { cv::CascadeClassifier face, eye, nose, mouth; };

// Face rect (given or largest detected) and its features. Returns false if there is no face.
static bool findFace(JNIEnv *env, jobject faceObj, const cv::Mat &img, Cascades &c, FaceFeatures &feat)
{
    cv::Rect face;
    if (readRect(env, faceObj, face)) {
        face &= cv::Rect(0, 0, img.cols, img.rows);
        if (face.area() <= 0) return false;
        feat = proportionalFeatures(face);
        return true;
    }
    cv::Mat gray;
    cv::cvtColor(img, gray, cv::COLOR_BGR2GRAY);
    cv::equalizeHist(gray, gray);
    if (!detectLargest(c.face, gray, cv::Rect(0, 0, gray.cols, gray.rows), cv::Size(60, 60), face)) return false;
    feat = proportionalFeatures(face);

    // Eyes in the upper part: the largest one left of the face centre is eye1, right of it eye2.
    cv::Rect upper(face.x, face.y + face.height / 6, face.width, face.height * 2 / 5);
    std::vector<cv::Rect> eyes;
    if (!c.eye.empty()) c.eye.detectMultiScale(gray(upper), eyes, 1.1, 3, 0, cv::Size(face.width / 10, face.width / 10));
    int centerX = face.width / 2, best1 = 0, best2 = 0;
    for (size_t i = 0; i < eyes.size(); i++) {
        cv::Rect e = eyes[i] + upper.tl();
        if (eyes[i].x + eyes[i].width / 2 < centerX) {
            if (e.area() > best1) { best1 = e.area(); feat.eye1 = e; }
        } else if (e.area() > best2) { best2 = e.area(); feat.eye2 = e; }
    }
    cv::Rect middle(face.x, face.y + face.height * 3 / 10, face.width, face.height / 2);
    detectLargest(c.nose, gray, middle, cv::Size(face.width / 8, face.width / 8), feat.nose);
    cv::Rect lower(face.x, face.y + face.height * 3 / 5, face.width, face.height * 2 / 5);
    detectLargest(c.mouth, gray, lower, cv::Size(face.width / 6, face.width / 10), feat.mouth);
    return true;
}

// Scales B's box onto A's box and alpha-blends it into dst with a feathered elliptical mask.
static void blendFeature(const cv::Mat &imgB, cv::Rect boxB, cv::Mat &dst, cv::Rect boxA)
{
    boxA &= cv::Rect(0, 0, dst.cols, dst.rows);
    boxB &= cv::Rect(0, 0, imgB.cols, imgB.rows);
    if (boxA.width < 4 || boxA.height < 4 || boxB.area() <= 0) return;

    cv::Mat patchA, patchB;
    dst(boxA).convertTo(patchA, CV_32FC3);
    cv::resize(imgB(boxB), patchB, boxA.size(), 0, 0, cv::INTER_LINEAR);
    patchB.convertTo(patchB, CV_32FC3);

    int k = (std::min(boxA.width, boxA.height) / 4) | 1;
    int inset = k / 2 + 1;
    cv::Mat mask = cv::Mat::zeros(boxA.size(), CV_32FC1);
    cv::Size axes(std::max(1, boxA.width / 2 - inset), std::max(1, boxA.height / 2 - inset));
    cv::ellipse(mask, cv::Point(boxA.width / 2, boxA.height / 2), axes, 0, 0, 360, cv::Scalar(1.0), cv::FILLED);
    cv::GaussianBlur(mask, mask, cv::Size(k, k), 0);

    // Simple colour match: shift B's patch to A's mean inside the mask.
    cv::Mat mask8;
    mask.convertTo(mask8, CV_8UC1, 255.0);
    patchB += cv::mean(patchA, mask8) - cv::mean(patchB, mask8);

    cv::Mat mask3, result;
    cv::Mat channels[] = { mask, mask, mask };
    cv::merge(channels, 3, mask3);
    result = patchA + (patchB - patchA).mul(mask3);
    result.convertTo(dst(boxA), CV_8UC3);
}

extern "C" JNIEXPORT void JNICALL Java_obg1_FaceBlender_FaceBlend_BlendImages(JNIEnv *env, jclass,
    jstring cascadeRootPath, jstring faceAImagePath, jstring faceBImagePath, jstring faceCImagePath,
    jboolean blendLeftEye, jboolean blendRightEye, jboolean blendNose, jboolean blendMouth,
    jobject faceA, jobject faceB)
{
    try {
        std::string root = getString(env, cascadeRootPath);
        if (!root.empty() && root[root.size() - 1] != '/') root += '/';
        std::string pathC = getString(env, faceCImagePath);
        cv::Mat imgA = cv::imread(getString(env, faceAImagePath), cv::IMREAD_COLOR);
        cv::Mat imgB = cv::imread(getString(env, faceBImagePath), cv::IMREAD_COLOR);
        if (imgA.empty() || imgB.empty() || pathC.empty()) return;
        cv::resize(imgA, imgA, cv::Size(kWidth, kHeight));
        cv::resize(imgB, imgB, cv::Size(kWidth, kHeight));

        Cascades c;
        c.face.load(root + "haarcascade_frontalface_alt.xml");
        c.eye.load(root + "haarcascade_eye.xml");
        c.nose.load(root + "haarcascade_mcs_nose.xml");
        c.mouth.load(root + "haarcascade_mcs_mouth.xml");

        cv::Mat imgC = imgA.clone();
        FaceFeatures fa, fb;
        if (findFace(env, faceA, imgA, c, fa) && findFace(env, faceB, imgB, c, fb)) {
            if (blendLeftEye) blendFeature(imgB, fb.eye1, imgC, fa.eye1);
            if (blendRightEye) blendFeature(imgB, fb.eye2, imgC, fa.eye2);
            if (blendNose) blendFeature(imgB, fb.nose, imgC, fa.nose);
            if (blendMouth) blendFeature(imgB, fb.mouth, imgC, fa.mouth);
        }
        cv::imwrite(pathC, imgC);
    } catch (...) {
        // Never let a C++ exception reach the JVM; C is simply not written.
    }
}

extern "C" JNIEXPORT void JNICALL Java_obg1_FaceBlender_FaceBlend_UpdateFaceData(JNIEnv *env, jclass,
    jobject face, jobject eye1, jobject eye2, jobject nose, jobject mouth)
{
    cv::Rect f;
    if (!readRect(env, face, f)) return;
    FaceFeatures feat = proportionalFeatures(f);
    writeRect(env, eye1, feat.eye1);
    writeRect(env, eye2, feat.eye2);
    writeRect(env, nose, feat.nose);
    writeRect(env, mouth, feat.mouth);
}
