/*
 * Stand-in for the key-store native library that KeyHandlerNative loads. It keeps each KS record
 * in a file named as given under the directory given to a(), one field a line (custom, sourceId,
 * ksAlgor, tsExpires, ks, tsAcquire, osInfo, secretInfo), derives a token from the stored KS in
 * d(), and holds the stand-in client private key in the thirteen pieces j() to v() that
 * KeyHandlerNative.getKey decodes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_##name
#define FIELDS 8
#define KS 4
#define SIZE 2048

static char dir[SIZE] = ".";

static void text(JNIEnv *env, jstring s, char *out) {
    out[0] = 0;
    if (s) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, SIZE, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

static void path(JNIEnv *env, jstring name, char *out) {
    char file[SIZE];
    text(env, name, file);
    snprintf(out, 2 * SIZE, "%s/%s", dir, file);
}

static void put(JNIEnv *env, FILE *f, jstring s) {
    char buf[SIZE];
    text(env, s, buf);
    fprintf(f, "%s\n", buf);
}

/* Writes a record; an update only replaces one that exists. */
static jboolean save(JNIEnv *env, jstring name, jstring custom, jstring sourceId, jstring algor,
        jlong expires, jstring ks, jlong acquire, jstring os, jstring secret, int update) {
    char p[2 * SIZE];
    path(env, name, p);
    if (update && access(p, F_OK) != 0)
        return JNI_FALSE;
    FILE *f = fopen(p, "w");
    if (!f)
        return JNI_FALSE;
    put(env, f, custom);
    put(env, f, sourceId);
    put(env, f, algor);
    fprintf(f, "%lld\n", (long long) expires);
    put(env, f, ks);
    fprintf(f, "%lld\n", (long long) acquire);
    put(env, f, os);
    put(env, f, secret);
    return fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}

static int load(JNIEnv *env, jstring name, char fields[FIELDS][SIZE]) {
    char p[2 * SIZE];
    path(env, name, p);
    FILE *f = fopen(p, "r");
    if (!f)
        return 0;
    for (int i = 0; i < FIELDS; i++) {
        if (!fgets(fields[i], SIZE, f))
            fields[i][0] = 0;
        fields[i][strcspn(fields[i], "\n")] = 0;
    }
    fclose(f);
    return 1;
}

static uint64_t fnv(uint64_t h, const char *s) {
    for (; *s; s++)
        h = (h ^ (unsigned char) *s) * 0x100000001b3ULL;
    return (h ^ '|') * 0x100000001b3ULL;
}

FN(void, a)(JNIEnv *env, jclass c, jstring ksDir) {
    text(env, ksDir, dir);
    mkdir(dir, 0700);
}

FN(void, b)(JNIEnv *env, jclass c) {
    /* nothing to set up beyond the directory given to a() */
}

/* The token: sqn and a hash of the stored KS with passid, sourceId and sqn, and a trailing '#'. */
FN(jstring, d)(JNIEnv *env, jclass c, jstring name, jstring passid, jstring sourceId, jlong sqn,
        jstring traceId) {
    char fields[FIELDS][SIZE], buf[SIZE], token[64];
    if (!load(env, name, fields) || !fields[KS][0])
        return NULL;
    snprintf(token, sizeof token, "%lld", (long long) sqn);
    uint64_t h = fnv(0xcbf29ce484222325ULL, fields[KS]);
    text(env, passid, buf);
    h = fnv(h, buf);
    text(env, sourceId, buf);
    h = fnv(fnv(h, buf), token);
    snprintf(token, sizeof token, "%lld-%016llx#", (long long) sqn, (unsigned long long) h);
    return (*env)->NewStringUTF(env, token);
}

FN(jboolean, e)(JNIEnv *env, jclass c, jstring name, jstring custom, jstring sourceId,
        jstring algor, jlong expires, jstring secret, jlong acquire, jstring os, jstring info) {
    return save(env, name, custom, sourceId, algor, expires, secret, acquire, os, info, 0);
}

FN(jboolean, f)(JNIEnv *env, jclass c, jstring name, jstring custom, jstring sourceId,
        jlong expires, jstring ks, jlong acquire, jstring os, jstring info) {
    return save(env, name, custom, sourceId, NULL, expires, ks, acquire, os, info, 0);
}

FN(jboolean, g)(JNIEnv *env, jclass c, jstring name, jstring custom, jstring sourceId,
        jlong expires, jstring ks, jlong acquire, jstring os, jstring info) {
    return save(env, name, custom, sourceId, NULL, expires, ks, acquire, os, info, 1);
}

FN(jboolean, h)(JNIEnv *env, jclass c, jstring name, jstring custom, jstring sourceId,
        jlong expires, jstring secret, jlong acquire, jstring os, jstring info) {
    return save(env, name, custom, sourceId, NULL, expires, secret, acquire, os, info, 0);
}

FN(jstring, gks)(JNIEnv *env, jclass c, jstring name) {
    char fields[FIELDS][SIZE];
    return load(env, name, fields) ? (*env)->NewStringUTF(env, fields[KS]) : NULL;
}

/* The record without its KS, its fields joined by commas. */
FN(jstring, gb)(JNIEnv *env, jclass c, jstring name) {
    char fields[FIELDS][SIZE], info[FIELDS * SIZE] = "";
    if (!load(env, name, fields))
        return NULL;
    for (int i = 0; i < FIELDS; i++) {
        if (i == KS)
            continue;
        if (info[0])
            strcat(info, ",");
        strcat(info, fields[i]);
    }
    return (*env)->NewStringUTF(env, info);
}

#define KEY_PIECE(name, piece) \
    FN(jstring, name)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, piece); }

KEY_PIECE(j, "TUlJRXV3SUJBREFOQmdrcWhraUc5dzBCQVFFRkFBU0NCS1V3Z2dTaEFnRUFBb0lCQVFDb0dlSFRRSlFhN28yY0NSWXh2U2s3WnpPOGswV1A5QW9UWmgzYUVLVkpMQ1BoMmg3R2I4NmNZd0FzaDVsSVp0U0RaL0hoUWxTcng=")
KEY_PIECE(k, "QjJ1U0dSMnM0cHprMTMwYWpUaW9MamJoVWk0R1I0dFJOcWlUMnk5YjJ6Q25lNVUzOUpqTzlyLzlKTU1RYVd0azhoNjRGd0s0UWhkWGE2ZG5nWG56RUUrTzJVNEZNa1luYnNPeHFLeGF5Vk15QUNwMmQxTTRBWHNSTnZKb2s=")
KEY_PIECE(l, "S0Yvemt2K0plOC8xRTkzQ0tUV282Q1hjaGhIWm1XN0R4YkRBVlVWKzJZNGlhRE9wVFlUVXpSWXkyZWVJQVNJa0hEZS9RSVRJVkhBbUdEajYrbDc5ZnorQlpoMHlVekZSNlVka1BMd1FWTHB4Z3B1NmpNM1phb1Q5RUpyUDI=")
KEY_PIECE(m, "QWxwNGI0SlZjVXBzYzJYMHZBZ01CQUFFQ2dmOE9JOTJSekRuWERFMnhZYmlWWUorS0phejZjcEtBanVLSFdvK2svZERHZU5rVGdVUnhXUW9FNEdDRzdKc1JZTEZ1R3FhdzZJWjZuOGhuQnUwbWRkTDhNbXlEbGFJd1dsMXI=")
KEY_PIECE(n, "UjdwNU9rV1VmQjlCc1lrWlNjcUlDRm9MbFNRaTJ4THdGc1NKYmcvcnpLamhlS1pvYXo5MXUrdWlQRVViZzhWRnhJVEFQdkk1dDh1RklmTmVYTEdGb29pRmV3QjVCS0NXRXZIN3piZ3ZCVDJ5T2hMUWo3QjgrNHB3ZTdqY04=")
KEY_PIECE(o, "MldhZEhienlkeGlRRGtoMHYyZCtwbkJjNlN2bmNDQ3VqcVZrbXZZZEpob0lVaGRUNjJ5QThtSXB2Z2g2eGc3T0dpUjR2dkQ5NkdiNWdrWnlFYWRHTzg0MmdCbTBkMlNZUHZYaE1UNlpHKy9panIyVE5xT2UwRUNnWUVBMXA=")
KEY_PIECE(p, "d3M3bUczajhNU1AwT3U5NXg5KzF0Vy9qMmcxRzZpcVV3dHhOdEVaUTNuSk1MYjlmazNsV3d3cmVvRjlrYXkweUhRQmpDQm90YWNDaEltQmoyNkFMYlh2Q3d4MTZYY1ZLcG4rZ2xNbCt0M2NMb2ZIL1RLSERSb0VNd3NsZHA=")
KEY_PIECE(q, "RjFONno4OFErdmFuR3NXWGhCM21sbVNZU0NYSmZrV3ZUUG9MU2lzQWJQMjhDZ1lFQXlJVnlCT3dkOE5haXFBVFJBTVBPbzUzN0FVbkw5VWRxRzVDQU1BVG81dXpJTVl1NWx2RURDTm1Hamp0K1E1L21Fc1RrYmtkQ1BQWUU=")
KEY_PIECE(r, "bzZmOVkzTDcrN3JNcFFaeUc2L21yaXBHLzVyRlZrQTJjQVJFWkI1alNPMkJEYXBNN2hhYUVEeDlGY05Kd2FUTENWTEJzOVNocnZDdks3bDdWQ3ltQVhtR1VVUEd2a0VDZ1lBQXZrdTlpNk1hSVYvWHprRTE1Rm5mWEFLaUk=")
KEY_PIECE(s, "TTZFemRsTVl0SXB3MlNxUVBFVEJJWEVoVmQyOGdmOUlqbGhELytna1pacDN4TWo0RUJzSElIN05ZMkdZUnZBTUJzQUZ6ZjdKeGZ6R3NNa0o1R2pWMUd5UjZQSGt6cmxDLy8vaU9FRENyNXUwcmd3NmZ5aE1xd2ozWDBBV2M=")
KEY_PIECE(t, "eG9NZmc0eGJuV2xwZHFHWjQraXdLQmdFTE1jWmRDTVJjeDZTMmZyU0JjR2xKWEptN2ZicHBmRi9IbXlVMDExWUJZRUxpd216cTFQeFdMb1U5d2NqZUU1TmdMenkwTmYvdGUyVnpMY1pYWGtDbmpxSml3OVFKVUxyeUdTUEM=")
KEY_PIECE(u, "TlZuL05GRlZzbG52anc1OWZ2MFlXSFZxVEhPK2J0dSt4QnJrRGRMKytXZGpXVktZNmQ2QlJRY3hnczB4NmQweExEOElCQW9HQkFLQ2poRE50K1hNWmh6MWxjbFNHYzRQOWw1bnRrS2RGNXFDSFVBWlozWFBvc3FxSUNsUEE=")
KEY_PIECE(v, "aDFkUDJrOEswMSt1aTFES0p4OHNmSkc0QjJ3b1I3UUhJTVZGejV4U1BidkpmMGs4cnBqN2dYdDZWYTlDV05ManYvNFBjSmNTTzcvbDQ5eS9ldDFJazhxUE5xcTFYSXNFaW8yd3gyZFFlS2p5NkdpVEszaU1Nc2lQ")
