/*
 * Wraps either a Class or an instance so its members can be reached by reflection in a fluent
 * style, where each lookup or call returns a new Reflection around its result. getType decides
 * where every lookup starts: the class itself when built by forClass or forName, and the runtime
 * class when built by forObject. invoke first tries an exact signature match through findMethod
 * and then falls back to findSimilarMethod, which accepts boxed and assignable argument types and
 * treats null arguments as wildcards. Non-public members are made accessible before use, and every
 * reflective failure surfaces as the unchecked ReflectException.
 */
package com.tencent.tmselfupdatesdk.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Wraps a class or an object for fluent reflective access.
 */
public class Reflection {
	
	/**
	 * The object on which all operations shall be performed.
	 */
	private final Object target;

	/**
	 * Specifies whether the specified target is a reference to a class or an
	 * object.
	 */
	private final boolean isClassRef;

	/**
	 * Constructor. Initializes with a reference to a class.
	 * 
	 * @param type
	 *            The class.
	 */
	private Reflection(Class<?> type) {
		// With a class reference, getType returns this Class itself, so members are looked up on
		// it rather than on Class.class.
		target = type;
		isClassRef = true;
	}

	/**
	 * Constructor. Initializes with a reference to an object.
	 * 
	 * @param object
	 *            The object.
	 */
	private Reflection(Object object) {
		// With an object reference, lookups start at target.getClass(), so a null object makes
		// getType throw NullPointerException.
		target = object;
		isClassRef = false;
	}

	/**
	 * Gets a reflection instance for a class.
	 * 
	 * @param type
	 *            The class.
	 * @return Reflection instance for class.
	 */
	public static Reflection forClass(Class<?> type) {
		return new Reflection(type);
	}

	/**
	 * Gets a reflection instance for an object.
	 * 
	 * @param object
	 *            Object.
	 * @return Reflection instance for object.
	 */
	public static Reflection forObject(Object object) {
		return new Reflection(object);
	}

	/**
	 * Gets a reflection instance for a class by name.
	 * 
	 * @param name
	 *            Class name.
	 * @return Reflection instance for class.
	 */
	public static Reflection forName(String name) {
		// Any failure of Class.forName, such as an unknown name, reaches the caller as
		// ReflectException through loadClass.
		return forClass(loadClass(name));
	}

	/**
	 * Invokes a method.
	 * 
	 * @param method
	 *            Method object.
	 * @param target
	 *            The target object on which to invoke the specified method.
	 * @param args
	 *            The arguments for the method.
	 * @return Result returned by the method, if any.
	 */
	private static Reflection invokeMethod(Method method, Object target, Object... args) {
		try {
			// Lets private methods and methods of non-public classes be called; public members of
			// public classes are returned untouched.
			makeAccessible(method);
			// A void method yields a wrapper of the receiver, so a chain of calls can continue on
			// the same target; a class reference stays a class reference.
			if (method.getReturnType() == Void.TYPE) {
				method.invoke(target, args);
				return target instanceof Class ? forClass((Class<?>) target) : forObject(target);
			} else {
				// The return value is wrapped, so a method returning null gives a wrapper whose
				// target is null.
				return forObject(method.invoke(target, args));
			}
		} catch (Exception e) {
			// Covers access errors, bad arguments and InvocationTargetException, which carries any
			// exception thrown by the called method itself.
			throw new ReflectException(e);
		}
	}
	
    /**
     * Returns the object it received, so callers such as findField can cast the result back to
     * Field.
     */
    public static AccessibleObject makeAccessible(AccessibleObject object) {
        if (object == null) return null; 
        if (object instanceof Member) {
            Member member = (Member) object;
            if (Modifier.isPublic(member.getModifiers()) 
                 && Modifier.isPublic(member.getDeclaringClass().getModifiers())) {
                return object;
            }
        }
        // Accessibility is switched on only when it is off, and setAccessible may throw
        // SecurityException where a security manager forbids it.
        if (!object.isAccessible()) object.setAccessible(true);
        return object;
    }
    
	/**
	 * Finds a method by name and arguments.
	 * 
	 * @param name
	 *            Method name.
	 * @param types
	 *            The parameter types to be used to lookup the method.
	 * @return Method.
	 * @throws NoSuchMethodException
	 *             -
	 */
	private Method findMethod(String name, Class<?>[] types) throws NoSuchMethodException {
		// getMethod searches public methods, inherited ones included; if that fails, each class
		// from getType upward is searched for a declared method of any visibility. Parameter types
		// must match exactly, so an Integer argument type does not find an int parameter here.
		Class<?> type = getType();
		try {
			return type.getMethod(name, types);
		} catch (NoSuchMethodException e) {
			do {
			    try {
			        return type.getDeclaredMethod(name, types);
			    } catch (NoSuchMethodException ignore) {}
			    
			    // Walks up the class hierarchy until no superclass is left
				type = type.getSuperclass();
			} while (type != null);
			// Thrown without a message; invoke catches it and moves on to the looser
			// findSimilarMethod.
			throw new NoSuchMethodException();
		}
	}

	/**
	 * Gets whether the specified method matches the specified name and parameter
	 * types.
	 * 
	 * @param m
	 *            The method.
	 * @param name
	 *            Name.
	 * @param types
	 *            Parameter types.
	 * @return Whether the specified method matches the specified name and
	 *         parameter types.
	 */
	private boolean matchesMethod(Method m, String name, Class<?>[] types) {
		if (!m.getName().equals(name)) {
			return false;
		}
		return matchParams(m.getParameterTypes(), types);
	}

	private  boolean matchParams(Class<?>[] typesInMethod, Class<?>[] inputTypes) {
		// Arity must match exactly, so a varargs method matches only when the caller passes the
		// array itself as one argument.
		if (typesInMethod.length != inputTypes.length) {
            return false;
        }
        for (int i = 0; i < inputTypes.length; i++) {
            // A null argument matches any parameter type
            if (inputTypes[i] != NullArgument.class) {
                // Both sides are boxed so that a primitive parameter accepts its wrapper: an int
                // parameter with an Integer argument gives Integer.isAssignableFrom(Integer),
                // which is true. Widening between primitives is not applied, so a long parameter
                // rejects an Integer argument.
                if (!boxedType(typesInMethod[i]).isAssignableFrom(boxedType(inputTypes[i]))) {
                    return false;
                }
            }
        }
        return true;
	}

	/**
	 * Null entries become NullArgument.class, which matchParams skips; a null args array gives an
	 * empty type array, as a call with no arguments does.
	 */
	private static Class<?>[] getTypes(Object... args) {
        if (args == null) {
            return new Class<?>[0];
        }
        Class<?>[] result = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Object obj = args[i];
            result[i] = obj == null ? NullArgument.class : obj.getClass();
        }
        return result;
    }
	
    /**
     * Maps each primitive class, void included, to its wrapper class; reference types and null
     * pass through unchanged.
     */
    public static Class<?> boxedType(Class<?> type) {
        if (type == null) {
            return null;
        }
        else if (type.isPrimitive()) {
            if (boolean.class == type) {
                return Boolean.class;
            }
            else if (int.class == type) {
                return Integer.class;
            }
            else if (long.class == type) {
                return Long.class;
            }
            else if (short.class == type) {
                return Short.class;
            }
            else if (byte.class == type) {
                return Byte.class;
            }
            else if (double.class == type) {
                return Double.class;
            }
            else if (float.class == type) {
                return Float.class;
            }
            else if (char.class == type) {
                return Character.class;
            }
            else if (void.class == type) {
                return Void.class;
            }
        }

        return type;
    }
    
	/**
	 * Finds a similar method by name and assignable arguments.
	 * 
	 * @param name
	 *            - Method name
	 * @param types
	 *            - The parameter types to be used to lookup the method.
	 * @return Method
	 * @throws NoSuchMethodException
	 */
	private Method findSimilarMethod(String name, Class<?>[] types) throws NoSuchMethodException {
		// The first pass covers public methods, inherited ones included, in the order getMethods
		// returns them, which is unspecified. The first match wins, so when two overloads both
		// accept the arguments either one may be chosen.
		Class<?> type = getType();
		for (Method method : type.getMethods()) {
			if (matchesMethod(method, name, types)) {
				return method;
			}
		}
		// The second pass walks every class up the hierarchy through its declared methods, which
		// reaches private and protected ones.
		do {
			for (Method method : type.getDeclaredMethods()) {
				if (matchesMethod(method, name, types)) {
					return method;
				}
			}
			type = type.getSuperclass();
		} while (type != null);

		throw new NoSuchMethodException("No similar method " + name + " with params " + Arrays.toString(types)
				+ " could be found on type " + getType() + ".");
	}

	/**
	 * Finds a field by name.
	 * 
	 * @param name
	 *            - The name of the field
	 * @return The field
	 */
	private Field findField(String name) {
		// Uses the same search order as findMethod, public fields first and then declared fields
		// class by class upward; the field found is made accessible before it is returned.
		Class<?> type = getType();
		try {
			return (Field) makeAccessible(type.getField(name));
		} catch (NoSuchFieldException e) {
		    do {
		        try {
	                return (Field) makeAccessible(type.getDeclaredField(name));
	            } catch (NoSuchFieldException ignore) {}
		        
		        // Walks up the class hierarchy until no superclass is left
		        type = type.getSuperclass();
		    } while (type != null);
			// When no class in the chain declares the field, the first NoSuchFieldException from
			// getField is wrapped.
			throw new ReflectException(e);
		}
	}

	/**
	 * Loads a class by name.
	 * 
	 * @param name
	 *            - Class name.
	 * @return Class.
	 */
	private static Class<?> loadClass(String name) {
		try {
			// Resolves through the class loader of this class and initializes the class it loads.
			return Class.forName(name);
		} catch (Exception e) {
			throw new ReflectException(e);
		}
	}

	/**
	 * Invokes a method.
	 * 
	 * @param name
	 *            - method name
	 * @param args
	 *            - The arguments for the method.
	 * @return A Reflect of result returned by the method, if any.
	 */
	public Reflection invoke(String name, Object... args) {
		// The argument types are computed once and reused by both lookup passes.
		Class<?>[] types = getTypes(args);

		try {
			Method method = findMethod(name, types);
			// For a class reference, target is the Class object, which Method.invoke ignores for
			// static methods.
			return invokeMethod(method, target, args);
		} catch (NoSuchMethodException e) {
			try {
				Method method = findSimilarMethod(name, types);
				return invokeMethod(method, target, args);
			} catch (NoSuchMethodException eq) {
				throw new ReflectException(eq);
			}
		}
	}

	/**
	 * Gets the object that is wrapped.
	 * 
	 * @return The object that is wrapped.
	 */
	public Object getTarget() {
		return target;
	}

	/**
	 * Get the type of an object or class reference. 
	 * If the specified target is a class reference, then this methods returns target. 
	 * If the specified value is a an object, then this method is equivalent to: target.getClass().
     */
	public Class<?> getType() {
		return isClassRef ? (Class<?>) target : target.getClass();
	}

    /**
     * Gets the object that represents a field.
     * 
     * @param name
     *            - Field name
     * @return The object that represents a field
     */
    public Object get(String name) {
        // Returns the raw field value rather than a wrapper around it.
        return field(name).getTarget();
    }
        
	/**
	 * Gets an object that represents a field.
	 * 
	 * @param name
	 *            - Field name
	 * @return A wrapped Reflect object representing the requested field.
	 */
	public Reflection field(String name) {
		try {
			// For a class reference, target is a Class object, which Field.get ignores for static
			// fields.
			return forObject(findField(name).get(target));
		} catch (Exception e) {
			throw new ReflectException(e);
		}
	}
	
    /**
     * Invoke a method
     * 
     * @param name
     *            - method name
     * @return result returned by the method, if any
     */
    public Reflection call(String name) {
        // Passes no arguments, so only parameterless methods can match.
        return invoke(name);
    }

    @Override
    public boolean equals(Object object) {
        // Equality and hashing use only the wrapped target, so two wrappers of equal targets are
        // equal whatever their isClassRef values.
        return object instanceof Reflection && target.equals(((Reflection) object).getTarget());
    }

    @Override
    public int hashCode() {
        return target.hashCode();
    }
    
    @Override
    public String toString() {
        return target.toString();
    }
}
