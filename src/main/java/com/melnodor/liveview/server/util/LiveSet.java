/*
 * Wraps a set and tells registered listeners about each element that is actually added or removed,
 * whether through add, remove, clear or removal through its iterator. Listener calls are handed to
 * one static single-thread executor, so they run after the changing call returns, one at a time
 * and in submission order, across all instances. A read-only view shares its owner's backing set,
 * rejects every change, and registers listeners on the owner.
 */
package com.melnodor.liveview.server.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class LiveSet<E>
    extends AbstractCollection<E> implements Set<E>
{

    /**
     * Backing set; the default constructor makes it a synchronized HashSet, so single calls are
     * thread-safe, while iteration over it takes no lock here.
     */
    private Set<E> self;
    private List<Consumer<E>> onAdds;
    private List<Consumer<E>> onRms;

    /**
     * Null inside a ReadOnly, which returns itself from getReadOnlyView instead.
     */
    private LiveSet<E>.ReadOnly ro = null;

    public LiveSet()
    {
        this(Collections.synchronizedSet(new HashSet<>()));
    }

    /**
     * A null set is how ReadOnly builds itself, since it reads the owner's fields rather than its
     * own.
     */
    LiveSet(Set<E> wrapped)
    {
        self = wrapped;
        // Copy-on-write, so notifying iterates a snapshot while listeners are added or removed.
        onAdds = new CopyOnWriteArrayList<>();
        onRms = new CopyOnWriteArrayList<>();
        if(wrapped != null) {
            ro = new ReadOnly();
        }   
    }

    public void addListener(Consumer<E> onAdd, Consumer<E> onRemove) {
        if(onAdd != null) {
            onAdds.add(onAdd);
        }
        if(onRemove != null) {
            onRms.add(onRemove);
        }
    }

    public void removeListener(Consumer<E> onAdd, Consumer<E> onRemove) {
        if(onAdd != null) {
            onAdds.remove(onAdd);
        }
        if(onRemove != null) {
            onRms.remove(onRemove);
        }
    }

    @Override
    public int size()
    {
        return self.size();
    }

    @Override
    public boolean isEmpty()
    {
        return self.isEmpty();
    }

    @Override
    public boolean contains(Object o)
    {
        return self.contains(o);
    }

    /**
     * Static and single-threaded: listeners of every instance share it, so a slow listener delays
     * notifications for all sets.
     */
    private static Executor decouplingThreadPool = Executors.newSingleThreadExecutor();

    /**
     * Wraps the backing iterator to remember the last element returned, so that remove can pass it
     * to remove listeners.
     */
    private class ProxyInterator implements Iterator<E> {

        private Iterator<E> iter;
        private E last = null;
        private boolean rm;

        public ProxyInterator(boolean removable, Iterator<E> iterator) {
            rm = removable;
            iter = iterator;
        }

        @Override
        public boolean hasNext()
        {
            return iter.hasNext();
        }

        @Override
        public E next() {
            return last = iter.next();
        }

        @Override
        public void remove()
        {
            // The backing iterator's remove runs first, so an illegal call throws before any
            // listener is notified.
            iter.remove();
            // rm is false for the read-only view; a null element is removed without any
            // notification, because null also marks that no element is pending.
            if(last != null && rm) {
                E lastCapture = last;
                for (Consumer<E> c : onRms) {
                    decouplingThreadPool.execute(() -> c.accept(lastCapture));
                }
                last = null;
            }
        }
    }

    @Override
    public Iterator<E> iterator()
    {
        return new ProxyInterator(true, self.iterator());
    }

    @Override
    public Object[] toArray()
    {
        return self.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a)
    {
        return self.toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return self.containsAll(c);
    }

    @Override
    public boolean add(E e)
    {
        if(self.add(e)) {
            for (Consumer<E> c : onAdds) {
                // Only a real insertion notifies; adding a duplicate returns false and listeners
                // hear nothing.
                decouplingThreadPool.execute(() -> c.accept(e));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean remove(Object o)
    {
        if(self.remove(o)) {
            for (Consumer<E> c : onRms) {
                // Listeners receive the argument o itself, not the stored element it equals.
                decouplingThreadPool.execute(() -> c.accept((E)o));
            }
            return true;
        }
        return false;
    }

    @Override
    public void clear()
    {
        // Element by element, so that remove listeners hear of each one.
        for (Object o : self.toArray()) {
            // toArray is a snapshot, so elements added meanwhile by other threads survive the
            // clear.
            remove(o);
        }
    }

    /**
     * Each call returns the same ReadOnly instance.
     */
    public LiveSet<E> getReadOnlyView()
    {
        return ro;
    }

    /**
     * Inner class, so self inside it names the owning LiveSet's backing set; the owner's private
     * field is not inherited.
     */
    private class ReadOnly extends LiveSet<E> {

        public ReadOnly()
        {
            super(null);
        }

        @Override
        public void addListener(Consumer<E> onAdd, Consumer<E> onRemove) {
            // Registering on the owner rather than on this view's own lists is what lets read-only
            // holders hear the owner's changes.
            LiveSet.this.addListener(onAdd, onRemove);
        }

        @Override
        public void removeListener(Consumer<E> onAdd, Consumer<E> onRemove) {
            LiveSet.this.removeListener(onAdd, onRemove);
        }

        @Override
        public int size()
        {
            return self.size();
        }

        @Override
        public boolean isEmpty()
        {
            return self.isEmpty();
        }

        @Override
        public boolean contains(Object o)
        {
            return self.contains(o);
        }

        @Override
        public Iterator<E> iterator()
        {
            // Unmodifiable, so removing through this iterator cannot change the backing set.
            return new ProxyInterator(false, Collections.unmodifiableSet(self).iterator());
        }

        @Override
        public Object[] toArray()
        {
            return self.toArray();
        }

        @Override
        public <T> T[] toArray(T[] a)
        {
            return self.toArray(a);
        }

        @Override
        public boolean containsAll(Collection<?> c)
        {
            return self.containsAll(c);
        }

        @Override
        public LiveSet<E> getReadOnlyView()
        {
            return this;
        }

        @Override
        public boolean add(E e)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(Object o)
        {
            throw new UnsupportedOperationException();

        }

        @Override
        public void clear()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends E> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(Collection<?> c)
        {
            throw new UnsupportedOperationException();
        }
    }

}
