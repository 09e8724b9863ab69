/* Stand-in for the native library ZhangLian that RegisterActivity loads: the real one holds a key,
 * which is hidden. This one supplies no key: getMd5Key gives back the string it is passed. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_tortano_handheldneighbor_ui_RegisterActivity_getMd5Key(JNIEnv *env, jobject thiz, jstring sign)
{
    return sign;
}
