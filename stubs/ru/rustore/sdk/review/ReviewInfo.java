/* Stand-in for RuStore's ReviewInfo (ru.rustore.sdk:review): leave to show one review screen. */
package ru.rustore.sdk.review;

public class ReviewInfo {
    boolean used;

    ReviewInfo() {
    }
}
