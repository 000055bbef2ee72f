/*
 * Stand-in for the native web library that com.solvalor.cm.CmWebCommApi declares, which this
 * machine does not have. What is plugged in, what the trader offers and whether it has been paid
 * are read from the data file named by CODEMETER_STANDIN, anew at each call; without that file no
 * runtime runs. The Makefile builds it and installs it where the parts load it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum {
    ERROR_NOT_RUNNING = 101, ERROR_NO_BOX = 102, ERROR_NOT_PLUGGED = 103, ERROR_NO_SELECTION = 104,
    ERROR_NO_OFFER = 110, ERROR_OFFER_DIFFERS = 111, ERROR_CARD = 112, ERROR_UNPAID = 113, ERROR_RESTORE = 114
};
#define MAX_BOXES 64

struct box { int mask; unsigned long long serial; };
struct offer { long long firm; char package[128]; char currency[16]; double price; };

static int lastError = 0;
static struct box boxes[MAX_BOXES];
static int boxCount = 0, current = -1, selected = 0;
static struct offer offer;
static int hasOffer = 0, hasCard = 0;
/* what the page sets and the trader's session would use */
static char proxyHost[256], proxyProtocol[64], proxyUser[128], proxyPassword[128], transaction[128];
static int proxyPort = 0;

static FILE *openData(void) {
    const char *name = getenv("CODEMETER_STANDIN");
    FILE *data = name ? fopen(name, "r") : NULL;
    if (!data) {
        lastError = ERROR_NOT_RUNNING;
    }
    return data;
}

/* Reads the plugged-in boxes; 0 while no runtime runs. */
static int readBoxes(void) {
    char line[512];
    FILE *data = openData();
    boxCount = 0;
    if (!data) {
        return 0;
    }
    while (fgets(line, sizeof line, data)) {
        if (boxCount < MAX_BOXES && 2 == sscanf(line, " box %d %llu", &boxes[boxCount].mask, &boxes[boxCount].serial)) {
            boxCount++;
        }
    }
    fclose(data);
    return 1;
}

static int isPaid(void) {
    char line[512], word[8];
    int paid = 0;
    FILE *data = openData();
    while (data && fgets(line, sizeof line, data)) {
        paid |= 1 == sscanf(line, " %7s", word) && 0 == strcmp(word, "paid");
    }
    if (data) {
        fclose(data);
    }
    return paid;
}

static void copy(JNIEnv *env, jstring from, char *to, size_t size) {
    const char *chars = from ? (*env)->GetStringUTFChars(env, from, NULL) : NULL;
    snprintf(to, size, "%s", chars ? chars : "");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, from, chars);
    }
}

static int filled(JNIEnv *env, jstring text) {
    return text && (*env)->GetStringLength(env, text) > 0;
}

static void append(JNIEnv *env, jobject buffer, const char *text) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buffer), "append",
                                           "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->CallObjectMethod(env, buffer, method, (*env)->NewStringUTF(env, text));
}

static const char *errorText(int code) {
    switch (code) {
        case 0: return "No error.";
        case ERROR_NOT_RUNNING: return "The runtime is not running.";
        case ERROR_NO_BOX: return "No further box is plugged in.";
        case ERROR_NOT_PLUGGED: return "The box is not plugged in.";
        case ERROR_NO_SELECTION: return "No box is selected.";
        case ERROR_NO_OFFER: return "The trader has no offer for this package.";
        case ERROR_OFFER_DIFFERS: return "Price or currency differ from the offer.";
        case ERROR_CARD: return "The credit card data are missing or expired.";
        case ERROR_UNPAID: return "The trader has not received the payment.";
        case ERROR_RESTORE: return "Backup and ticket are needed.";
        default: return "Unknown error.";
    }
}

JNIEXPORT jint JNICALL Java_com_solvalor_cm_CmWebCommApi_LastErrorCode(JNIEnv *env, jclass api) {
    return lastError;
}

JNIEXPORT jint JNICALL Java_com_solvalor_cm_CmWebCommApi_LastErrorText(JNIEnv *env, jclass api, jobject text) {
    append(env, text, errorText(lastError));
    return (jint) strlen(errorText(lastError));
}

JNIEXPORT jboolean JNICALL Java_com_solvalor_cm_CmWebCommApi_SetProxy(JNIEnv *env, jclass api, jstring host, jint port, jstring protocol) {
    copy(env, host, proxyHost, sizeof proxyHost);
    copy(env, protocol, proxyProtocol, sizeof proxyProtocol);
    proxyPort = port;
    lastError = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_solvalor_cm_CmWebCommApi_SetProxyAuthentication(JNIEnv *env, jclass api, jstring user, jstring password) {
    copy(env, user, proxyUser, sizeof proxyUser);
    copy(env, password, proxyPassword, sizeof proxyPassword);
    lastError = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_solvalor_cm_CmWebCommApi_FirstBox(JNIEnv *env, jclass api) {
    current = -1;
    if (!readBoxes()) {
        return JNI_FALSE;
    }
    if (0 == boxCount) {
        lastError = ERROR_NO_BOX;
        return JNI_FALSE;
    }
    current = 0;
    lastError = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_solvalor_cm_CmWebCommApi_NextBox(JNIEnv *env, jclass api) {
    if (current < 0 || current + 1 >= boxCount) {
        lastError = ERROR_NO_BOX;
        return JNI_FALSE;
    }
    current++;
    lastError = 0;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_solvalor_cm_CmWebCommApi_CurrentBoxMask(JNIEnv *env, jclass api) {
    return current < 0 ? 0 : boxes[current].mask;
}

JNIEXPORT jlong JNICALL Java_com_solvalor_cm_CmWebCommApi_CurrentBoxSerial(JNIEnv *env, jclass api) {
    return current < 0 ? 0 : (jlong) boxes[current].serial;
}

JNIEXPORT jboolean JNICALL Java_com_solvalor_cm_CmWebCommApi_SelectBox(JNIEnv *env, jclass api, jint mask, jlong serial) {
    selected = 0;
    if (!readBoxes()) {
        return JNI_FALSE;
    }
    for (int i = 0; i < boxCount; i++) {
        selected |= boxes[i].mask == mask && boxes[i].serial == (unsigned long long) serial;
    }
    lastError = selected ? 0 : ERROR_NOT_PLUGGED;
    return selected ? JNI_TRUE : JNI_FALSE;
}

/* The arguments in the order the parts pass them in. */
JNIEXPORT jint JNICALL Java_com_solvalor_cm_CmWebCommApi_GetPriceOffer(JNIEnv *env, jclass api, jlong firm, jstring agentUrl,
        jstring traderUrl, jstring packageName, jstring currency, jstring transactionId) {
    char line[512], package[128], wanted[16];
    struct offer found;
    FILE *data;
    hasOffer = 0;
    if (!selected) {
        return lastError = ERROR_NO_SELECTION;
    }
    if (!(data = openData())) {
        return lastError;
    }
    copy(env, packageName, package, sizeof package);
    copy(env, currency, wanted, sizeof wanted);
    while (fgets(line, sizeof line, data)) {
        if (!hasOffer && 4 == sscanf(line, " offer %lld %127s %15s %lf", &found.firm, found.package, found.currency, &found.price)
                && found.firm == firm && 0 == strcmp(found.package, package) && ('\0' == wanted[0] || 0 == strcmp(found.currency, wanted))) {
            offer = found;
            hasOffer = 1;
        }
    }
    fclose(data);
    return lastError = hasOffer ? 0 : ERROR_NO_OFFER;
}

JNIEXPORT void JNICALL Java_com_solvalor_cm_CmWebCommApi_GetCurrency(JNIEnv *env, jclass api, jobject currency) {
    append(env, currency, hasOffer ? offer.currency : "");
}

JNIEXPORT void JNICALL Java_com_solvalor_cm_CmWebCommApi_GetPackageName(JNIEnv *env, jclass api, jobject package) {
    append(env, package, hasOffer ? offer.package : "");
}

JNIEXPORT jdouble JNICALL Java_com_solvalor_cm_CmWebCommApi_GetPrice(JNIEnv *env, jclass api) {
    return hasOffer ? offer.price : 0.0;
}

JNIEXPORT jint JNICALL Java_com_solvalor_cm_CmWebCommApi_SetCreditCardData(JNIEnv *env, jclass api, jstring number,
        jstring holder, jstring securityCode, jshort month, jshort year) {
    time_t now = time(NULL);
    struct tm *today = localtime(&now);
    hasCard = filled(env, number) && filled(env, holder)
              && year * 12 + month >= (today->tm_year + 1900) * 12 + today->tm_mon + 1;
    return lastError = hasCard ? 0 : ERROR_CARD;
}

JNIEXPORT jint JNICALL Java_com_solvalor_cm_CmWebCommApi_SetTransactionId(JNIEnv *env, jclass api, jstring id) {
    copy(env, id, transaction, sizeof transaction);
    return lastError = 0;
}

JNIEXPORT jint JNICALL Java_com_solvalor_cm_CmWebCommApi_GetBoxUpdate(JNIEnv *env, jclass api, jdouble price, jstring currency) {
    char given[16];
    copy(env, currency, given, sizeof given);
    if (!hasOffer) {
        return lastError = ERROR_NO_OFFER;
    }
    if (price - offer.price > 0.005 || offer.price - price > 0.005 || 0 != strcmp(given, offer.currency)) {
        return lastError = ERROR_OFFER_DIFFERS;
    }
    if (!hasCard) {
        return lastError = ERROR_CARD;
    }
    if (!isPaid()) {
        return lastError = ERROR_NOT_RUNNING == lastError ? lastError : ERROR_UNPAID;
    }
    return lastError = 0;
}

JNIEXPORT jint JNICALL Java_com_solvalor_cm_CmWebCommApi_ReleaseSession(JNIEnv *env, jclass api) {
    hasOffer = 0;
    hasCard = 0;
    transaction[0] = '\0';
    return lastError = 0;
}

JNIEXPORT jboolean JNICALL Java_com_solvalor_cm_CmWebCommApi_Restore(JNIEnv *env, jclass api, jstring backup, jstring ticket) {
    lastError = filled(env, backup) && filled(env, ticket) ? 0 : ERROR_RESTORE;
    return 0 == lastError ? JNI_TRUE : JNI_FALSE;
}

/* The proxy of http_proxy ("http://[user:password@]host:port") and no_proxy; the port, 0 for none. */
JNIEXPORT jint JNICALL Java_com_solvalor_cm_CmWebCommApi_GetProxyInformation(JNIEnv *env, jclass api, jobject host,
        jobject user, jobject password, jobject excludes) {
    const char *proxy = getenv("http_proxy"), *noProxy = getenv("no_proxy");
    char spec[512], *server, *colon, *at;
    int port = 0;
    lastError = 0;
    if (!proxy || '\0' == proxy[0]) {
        return 0;
    }
    snprintf(spec, sizeof spec, "%s", strstr(proxy, "://") ? strstr(proxy, "://") + 3 : proxy);
    spec[strcspn(spec, "/")] = '\0';
    server = spec;
    if ((at = strrchr(spec, '@'))) {
        *at = '\0';
        server = at + 1;
        colon = strchr(spec, ':');
        if (colon) {
            *colon++ = '\0';
        }
        append(env, user, spec);
        append(env, password, colon ? colon : "");
    }
    if ((colon = strrchr(server, ':'))) {
        *colon = '\0';
        port = atoi(colon + 1);
    }
    append(env, host, server);
    append(env, excludes, noProxy ? noProxy : "");
    return port;
}

JNIEXPORT jint JNICALL Java_com_solvalor_cm_CmWebCommApi_GetVersion(JNIEnv *env, jclass api, jobject info) {
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, info), "set", "(IIIIIII)V");
    (*env)->CallVoidMethod(env, info, set, 1, 0, 1, 500, 2026, 12, 17);
    return lastError = 0;
}
