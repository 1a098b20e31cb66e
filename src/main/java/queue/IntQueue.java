/*
 * Growable ring queue of ints (codec buffer indices): add at the tail, remove from the head.
 */
package queue;

import java.util.NoSuchElementException;

/**
 * Ring buffer whose capacity stays a power of two, so mask, set to length minus one, wraps head
 * and tail with a bitwise and instead of a modulo. tail starts at -1 so the first add lands at
 * index 0, and remove reads at head.
 */
public final class IntQueue {
    public int head;
    public int tail = -1;
    public int size;
    public int[] elements = new int[16];
    public int mask = 15;

    public final void add(int value) {
        if (size == elements.length) {
            // 满了则容量翻倍，按队列顺序拷到新数组开头
            int[] grown = new int[elements.length * 2];
            int first = elements.length - head;
            // With 16 slots and head 10, slots 10-15 move to 0-5 and slots 0-9 follow at 6-15.
            System.arraycopy(elements, head, grown, 0, first);
            System.arraycopy(elements, 0, grown, first, head);
            head = 0;
            tail = size - 1;
            elements = grown;
            mask = grown.length - 1;
        }
        tail = (tail + 1) & mask;
        elements[tail] = value;
        size++;
    }

    public final int remove() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        int value = elements[head];
        head = (head + 1) & mask;
        size--;
        return value;
    }

    public final void clear() {
        head = 0;
        tail = -1;
        size = 0;
    }
}
