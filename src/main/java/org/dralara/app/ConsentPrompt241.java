// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** The readiness-consent prompt and the locked-news prompt, also shown as lab previews. */
final class ConsentPrompt241 {
    ConsentPrompt241(MainActivity owner, Ledger ledger, Runnable done) {
    }

    void showPreview() {
    }

    void showLockedPreview() {
    }

    void close() {
    }
}
