/*
 * Mutable pairing of a PostComment with an int index, with no behaviour of its own.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.model.PostComment;

public final class PostCommentHolder {
    public int index;
    public PostComment comment;
}
