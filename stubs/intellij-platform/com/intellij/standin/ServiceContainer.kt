// Stand-in for the IntelliJ Platform (the host, which can't be had here): the service container of the application and of
// each project: services are created on first request, cached, given their saved state and disposed
// with their owner.
package com.intellij.standin

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

class ServiceContainer(
    private val owner: ComponentManager,
    private val project: Project?,
) {
    private val log = Logger.getInstance(ServiceContainer::class.java)
    private val instances = LinkedHashMap<Class<*>, Any>()
    private val creating = HashSet<Class<*>>()

    /** plugin.xml declarations of this level: requested class name -> implementation class name. */
    private val declared: Map<String, String> by lazy {
        val tag = if (project == null) "applicationService" else "projectService"
        val map = LinkedHashMap<String, String>()
        for (ext in StandInHost.plugin.extensions(tag)) {
            // Only serviceInterface and serviceImplementation are read; headlessImplementation and
            // testServiceImplementation, which the IDE uses in headless and test runs, are
            // ignored.
            val impl = ext["serviceImplementation"] ?: continue
            map[impl] = impl
            ext["serviceInterface"]?.let { map[it] = impl }
        }
        map
    }

    fun <T : Any> getService(serviceClass: Class<T>): T? {
        synchronized(this) {
            instances[serviceClass]?.let { return serviceClass.cast(it) }
            if (owner.isDisposed) throw IllegalStateException("$owner is already disposed; can't create ${serviceClass.name}")
            val implClass = implementationOf(serviceClass) ?: return null
            if (!creating.add(serviceClass)) {
                throw IllegalStateException("Cyclic service initialization: ${serviceClass.name}")
            }
            try {
                val scope = newScope(serviceClass.simpleName)
                val instance = construct(implClass, project, scope)
                Disposer.register(owner, Disposable { scope.cancel() })
                if (instance is PersistentStateComponent<*>) StateStore.load(instance, project)
                if (instance is Disposable) Disposer.register(owner, instance)
                instances[serviceClass] = instance
                if (implClass != serviceClass) instances.putIfAbsent(implClass, instance)
                return serviceClass.cast(instance)
            } finally {
                creating.remove(serviceClass)
            }
        }
    }

    fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? =
        synchronized(this) { instances[serviceClass]?.let { serviceClass.cast(it) } }

    private fun implementationOf(serviceClass: Class<*>): Class<*>? {
        declared[serviceClass.name]?.let { return Class.forName(it, true, serviceClass.classLoader ?: javaClass.classLoader) }
        if (serviceClass.isAnnotationPresent(Service::class.java)) return serviceClass
        return null
    }

    /** Writes the state of every created PersistentStateComponent. */
    fun saveStates() {
        val components = synchronized(this) { instances.values.distinct().filterIsInstance<PersistentStateComponent<*>>() }
        for (c in components) {
            runCatching { StateStore.save(c, project) }
                .onFailure { log.warn("Saving state of ${c.javaClass.name} failed", it) }
        }
    }

    companion object {
        fun newScope(name: String): CoroutineScope =
            CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(name))

        /**
         * Creates [cls] through the first constructor that fits: (Project, CoroutineScope), (Project),
         * (CoroutineScope), (). A Kotlin object gives its instance.
         */
        fun construct(cls: Class<*>, project: Project?, scope: CoroutineScope?): Any {
            runCatching { cls.getDeclaredField("INSTANCE") }.getOrNull()?.let { field ->
                if (java.lang.reflect.Modifier.isStatic(field.modifiers) && field.type == cls) return field.get(null)
            }
            val ctors = cls.declaredConstructors
            fun find(vararg types: Class<*>): Constructor<*>? = ctors.firstOrNull { c ->
                c.parameterTypes.size == types.size && c.parameterTypes.indices.all { c.parameterTypes[it].isAssignableFrom(types[it]) }
            }
            val projectType = project?.javaClass ?: Project::class.java
            val effectiveScope = scope ?: newScope(cls.simpleName)
            val (ctor, args) = when {
                project != null && find(projectType, CoroutineScope::class.java) != null ->
                    find(projectType, CoroutineScope::class.java)!! to arrayOf<Any?>(project, effectiveScope)
                project != null && find(projectType) != null -> find(projectType)!! to arrayOf<Any?>(project)
                ctors.any { it.parameterTypes.size == 1 && it.parameterTypes[0] == CoroutineScope::class.java } ->
                    ctors.first { it.parameterTypes.size == 1 && it.parameterTypes[0] == CoroutineScope::class.java } to arrayOf<Any?>(effectiveScope)
                ctors.any { it.parameterTypes.isEmpty() } -> ctors.first { it.parameterTypes.isEmpty() } to emptyArray()
                else -> throw IllegalStateException(
                    "No usable constructor in ${cls.name} (needs (Project, CoroutineScope), (Project), (CoroutineScope) or ()" +
                        (if (project == null) "; no project here" else "") + ")"
                )
            }
            ctor.isAccessible = true
            try {
                return ctor.newInstance(*args)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
    }
}
