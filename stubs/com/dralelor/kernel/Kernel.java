// Stand-in for the platform's kernel: the container (Spring) that wires the engine's beans, and the
// activities (request, job, ...) running on each thread, with the beans that live for one activity.
package com.dralelor.kernel;

import com.dralelor.core.activity.Activity;
import com.dralelor.core.activity.ActivityType;
import com.dralelor.kernel.logging.KernelLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The platform container. {@link #boot()} loads the bean definitions from {@value #CONFIG} on the class path.
 * Beans of scope {@value #ACTIVITY_SCOPE} live for one activity on one thread: created on first lookup between
 * {@link #beginActivity(ActivityType)} and {@link #endActivity()}, destroyed (their {@code @PreDestroy} run) by
 * {@link #endActivity()} on that thread.
 */
public final class Kernel
{
    /** Class path resource with the bean definitions. */
    public static final String CONFIG = "com/dralelor/core/script/script-engine.xml";

    /** Name of the scope of beans that live for one activity on one thread. */
    public static final String ACTIVITY_SCOPE = "activity";

    private static volatile Kernel instance;

    private static final ThreadLocal<ActivityState> currentActivity = new ThreadLocal<ActivityState>();

    private final GenericXmlApplicationContext context;

    private Kernel(GenericXmlApplicationContext context)
    {
        this.context = context;
    }

    /**
     * Boots the kernel, unless booted already.
     * 
     * @return the kernel
     */
    public static synchronized Kernel boot()
    {
        if (instance == null)
        {
            final GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
            ctx.getBeanFactory().registerScope(ACTIVITY_SCOPE, new ActivityScope());
            ctx.load("classpath:" + CONFIG);
            ctx.refresh();
            instance = new Kernel(ctx);
        }
        return instance;
    }

    /**
     * Ends the activity of the current thread and closes the container (destroys the singletons). Activities still
     * running on other threads keep their beans. A later {@link #boot()} starts a new container.
     */
    public static synchronized void shutdown()
    {
        if (instance != null)
        {
            final Kernel kernel = instance;
            instance = null;
            try
            {
                kernel.endActivity();
            }
            finally
            {
                kernel.context.close();
            }
        }
    }

    /**
     * @return whether {@link #boot()} has been done
     */
    public static boolean isBooted()
    {
        return instance != null;
    }

    /**
     * @return the booted kernel
     * @throws IllegalStateException
     *             when the kernel has not been booted
     */
    public static Kernel getInstance()
    {
        final Kernel kernel = instance;
        if (kernel == null)
        {
            throw new IllegalStateException("Kernel not booted: call Kernel.boot() first");
        }
        return kernel;
    }

    /**
     * Injects the {@code @Autowired} members of the object, when the kernel has been booted.
     */
    public static void autowireIfKernelInitialized(Object bean)
    {
        final Kernel kernel = instance;
        if (kernel != null)
        {
            kernel.context.getAutowireCapableBeanFactory().autowireBean(bean);
        }
    }

    public Object getBean(String name)
    {
        return context.getBean(name);
    }

    public <T> T getBean(Class<T> type)
    {
        return context.getBean(type);
    }

    /**
     * @return the bean, or null when there is none of the name, or it lives in the activity scope and no activity
     *         runs on this thread
     */
    public Object findBean(String name)
    {
        if (!context.containsBean(name))
        {
            return null;
        }
        if (currentActivity.get() == null && isActivityBean(name))
        {
            return null;
        }
        return context.getBean(name);
    }

    private boolean isActivityBean(String name)
    {
        try
        {
            return ACTIVITY_SCOPE.equals(context.getBeanFactory().getMergedBeanDefinition(name).getScope());
        }
        catch (NoSuchBeanDefinitionException e)
        {
            // a singleton registered without definition
            return false;
        }
    }

    /**
     * Begins an activity on the current thread.
     * 
     * @throws IllegalStateException
     *             when an activity already runs on this thread
     */
    public Activity beginActivity(ActivityType type)
    {
        final ActivityState running = currentActivity.get();
        if (running != null)
        {
            throw new IllegalStateException("An activity runs already on this thread: " + running.activity);
        }
        final Activity activity = new Activity(type);
        currentActivity.set(new ActivityState(activity));
        return activity;
    }

    /**
     * @return the activity of the current thread, or null
     */
    public Activity getCurrentActivity()
    {
        final ActivityState state = currentActivity.get();
        return state == null ? null : state.activity;
    }

    /**
     * Ends the activity of the current thread, if any: destroys its beans, the last created first. A failure of one
     * destruction does not stop the others; the first is thrown at the end.
     */
    public void endActivity()
    {
        final ActivityState state = currentActivity.get();
        if (state == null)
        {
            return;
        }
        RuntimeException failure = null;
        try
        {
            final List<String> names = new ArrayList<String>(state.callbacks.keySet());
            Collections.reverse(names);
            for (String name : names)
            {
                state.beans.remove(name);
                try
                {
                    state.callbacks.get(name).run();
                }
                catch (RuntimeException e)
                {
                    KernelLogger.getSystemLogger(Kernel.class).error("Destroying activity bean '" + name + "' failed", e);
                    if (failure == null)
                    {
                        failure = e;
                    }
                }
            }
        }
        finally
        {
            currentActivity.remove();
        }
        if (failure != null)
        {
            throw failure;
        }
    }

    /**
     * The activity of a thread and the beans created for it.
     */
    private static final class ActivityState
    {
        final Activity activity;

        final Map<String, Object> beans = new HashMap<String, Object>();

        final Map<String, Runnable> callbacks = new LinkedHashMap<String, Runnable>();

        ActivityState(Activity activity)
        {
            this.activity = activity;
        }
    }

    /**
     * The Spring scope {@value Kernel#ACTIVITY_SCOPE}: beans of the activity of the current thread.
     */
    private static final class ActivityScope implements Scope
    {
        @Override
        public Object get(String name, ObjectFactory<?> objectFactory)
        {
            final ActivityState state = state(name);
            Object bean = state.beans.get(name);
            if (bean == null)
            {
                bean = objectFactory.getObject();
                state.beans.put(name, bean);
            }
            return bean;
        }

        @Override
        public Object remove(String name)
        {
            final ActivityState state = currentActivity.get();
            if (state == null)
            {
                return null;
            }
            state.callbacks.remove(name);
            return state.beans.remove(name);
        }

        @Override
        public void registerDestructionCallback(String name, Runnable callback)
        {
            state(name).callbacks.put(name, callback);
        }

        @Override
        public Object resolveContextualObject(String key)
        {
            return null;
        }

        @Override
        public String getConversationId()
        {
            final ActivityState state = currentActivity.get();
            return state == null ? null : state.activity.toString();
        }

        private static ActivityState state(String name)
        {
            final ActivityState state = currentActivity.get();
            if (state == null)
            {
                throw new IllegalStateException("No activity on thread '" + Thread.currentThread().getName()
                                + "' for bean '" + name + "' of scope '" + ACTIVITY_SCOPE
                                + "': call Kernel.beginActivity first");
            }
            return state;
        }
    }
}
