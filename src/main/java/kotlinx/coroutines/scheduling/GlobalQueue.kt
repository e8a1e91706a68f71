package kotlinx.coroutines.scheduling

import kotlinx.coroutines.internal.LockFreeMPMCQueue

/**
 * Simple wrapper around [LockFreeMPMCQueue] with capacity = infinity, specialized for [Task].
 */
internal open class GlobalQueue : LockFreeMPMCQueue<Task>()
{

    fun add(task: Task): Boolean
    {
        while (true)
        {
            val tail = tailValue

            val tailNext = tail.nextValue

            // A non-null next means another thread linked a node but has not moved tail yet; help
            // it, then retry.
            if (tailNext != null)
            {
                tailCas(tail, tailNext)
            } else if (tail == CLOSED_TASK)
            {
                // Once the tail is the closed marker, nothing more can be added.
                return false
            } else if (tail.nextCas(null, task))
            {
                // This may fail if another thread already moved tail; the add has still succeeded.
                tailCas(tail, task)
                return true
            }
        }
    }

    fun removeFirstIfNotClosed(): Task?
    {
        while (true)
        {
            val head = headValue

            val headNext = head.nextValue

            // Returns null on an empty queue or on the closed marker, and leaves the marker in
            // place.
            if (headNext == null || headNext == CLOSED_TASK)
            {
                return null
            }

            // The thread that advances the head node "owns" the task and removes reference to it
            if (headCas(head, headNext))
            {
                return headNext
            }
        }
    }

    /**
     * Returns head if it is blocking or
     * `null` if the head value is not blocking or if the queue is empty.
     */
    open fun removeFirstBlockingModeOrNull(): Task?
    {
        while (true)
        {
            val head = headValue

            val headNext = head.nextValue

            // Peek first

            if (headNext == null || headNext.mode != TaskMode.PROBABLY_BLOCKING)
            {
                // A non-blocking first task stays in the queue for other consumers.
                return null
            }

            // The thread that advances the head node "owns" the task and removes reference to it
            if (headCas(head, headNext))
            {
                return headNext
            }
        }
    }


}
