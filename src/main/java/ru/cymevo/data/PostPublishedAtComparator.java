/*
 * Orders posts newest first by publishedAt, and uses createdAt when publishedAt is zero or
 * negative.
 */
package ru.cymevo.data;

import java.util.Comparator;

public class PostPublishedAtComparator implements Comparator<Post> {

    @Override
    public int compare(Post lhs, Post rhs) {
        long l = lhs.publishedAt > 0 ? lhs.publishedAt : lhs.createdAt;
        long r = rhs.publishedAt > 0 ? rhs.publishedAt : rhs.createdAt;
        return r > l ? 1 : (r == l ? 0 : -1);
    }
}
