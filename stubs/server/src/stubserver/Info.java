/*
 * The backend stand-in's endpoints for about / privacy / terms / security texts, FAQ, contact us, server version (JOBS.md 33 to 36).
 */
package stubserver;

class Info {
    static void register(StubServer server) {
    }
}
