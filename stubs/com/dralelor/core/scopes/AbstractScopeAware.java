// Stand-in for the platform's scope support: the base of beans that live in a scope (here the kernel's activity scope).
package com.dralelor.core.scopes;

/**
 * Base of beans kept in a scope of the kernel; the scope itself is given by the bean definition.
 */
public abstract class AbstractScopeAware
{
}
