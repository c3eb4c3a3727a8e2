package app.syrovik;

import java.lang.reflect.Method;

/**
 * Represents a JVM type: a primitive type, an array type, an object type (then
 * it is equivalent to its internal name) or a method type (then it is
 * equivalent to its descriptor).
 */
public class JvmType {

  /**
   * The sort of the <tt>void</tt> type. See {@link #VOID_TYPE VOID_TYPE}.
   */
  public final static int T_VOID = 0;

  /**
   * The sort of the <tt>boolean</tt> type. See {@link #BOOLEAN_TYPE
   * BOOLEAN_TYPE}.
   */
  public final static int T_BOOLEAN = 1;

  /**
   * The sort of the <tt>char</tt> type. See {@link #CHAR_TYPE CHAR_TYPE}.
   */
  public final static int T_CHAR = 2;

  /**
   * The sort of the <tt>byte</tt> type. See {@link #BYTE_TYPE BYTE_TYPE}.
   */
  public final static int T_BYTE = 3;

  /**
   * The sort of the <tt>short</tt> type. See {@link #SHORT_TYPE SHORT_TYPE}.
   */
  public final static int T_SHORT = 4;

  /**
   * The sort of the <tt>int</tt> type. See {@link #INT_TYPE INT_TYPE}.
   */
  public final static int T_INT = 5;

  /**
   * The sort of the <tt>float</tt> type. See {@link #FLOAT_TYPE FLOAT_TYPE}.
   */
  public final static int T_FLOAT = 6;

  /**
   * The sort of the <tt>long</tt> type. See {@link #LONG_TYPE LONG_TYPE}.
   */
  public final static int T_LONG = 7;

  /**
   * The sort of the <tt>double</tt> type. See {@link #DOUBLE_TYPE DOUBLE_TYPE}.
   */
  public final static int T_DOUBLE = 8;

  /**
   * The sort of array reference types.
   */
  public final static int T_ARRAY = 9;

  /**
   * The sort of object reference types.
   */
  public final static int T_OBJECT = 10;

  /**
   * The sort of method types.
   */
  public final static int T_METHOD = 11;

  /**
   * The <tt>void</tt> type.
   */
  public final static JvmType VOID_TYPE = new JvmType(T_VOID, null,
    0x56050000, 1);

  /**
   * The <tt>boolean</tt> type.
   */
  public final static JvmType BOOLEAN_TYPE = new JvmType(T_BOOLEAN, null,
    0x5A000501, 1);

  /**
   * The <tt>char</tt> type.
   */
  public final static JvmType CHAR_TYPE = new JvmType(T_CHAR, null,
    0x43000601, 1);

  /**
   * The <tt>byte</tt> type.
   */
  public final static JvmType BYTE_TYPE = new JvmType(T_BYTE, null,
    0x42000501, 1);

  /**
   * The <tt>short</tt> type.
   */
  public final static JvmType SHORT_TYPE = new JvmType(T_SHORT, null,
    0x53000701, 1);

  /**
   * The <tt>int</tt> type.
   */
  public final static JvmType INT_TYPE = new JvmType(T_INT, null, 0x49000001,
    1);

  /**
   * The <tt>float</tt> type.
   */
  public final static JvmType FLOAT_TYPE = new JvmType(T_FLOAT, null,
    0x46020201, 1);

  /**
   * The <tt>long</tt> type.
   */
  public final static JvmType LONG_TYPE = new JvmType(T_LONG, null,
    0x4A010102, 1);

  /**
   * The <tt>double</tt> type.
   */
  public final static JvmType DOUBLE_TYPE = new JvmType(T_DOUBLE, null,
    0x44030302, 1);

  /**
   * Constructs a type.
   *
   * @param sort
   *          the sort of the type to be constructed.
   * @param buf
   *          a buffer containing the descriptor of the type, or null for a
   *          primitive type.
   * @param off
   *          the offset of this descriptor in the buffer, or the packed value
   *          of a primitive type.
   * @param len
   *          the length of this descriptor.
   */
  private JvmType(final int sort, final char[] buf, final int off,
    final int len)
  {
    // For a primitive, buf is null and off holds a packed value whose top byte appendDescriptor
    // writes out as the descriptor character. A null chars is how the rest of the class tells
    // primitives apart.
    this.sort = sort;
    chars = buf;
    offset = off;
    length = len;
  }

  /**
   * Returns the JvmType corresponding to the given type descriptor.
   *
   * @param buf
   *          a buffer containing a type descriptor.
   * @param off
   *          the offset of this descriptor in the buffer.
   * @return the JvmType corresponding to the given type descriptor.
   */
  private static JvmType parseTypeAt(final char[] buf, final int off)
  {
    char car;
    // Primitive descriptors return the shared constants, so the same primitive from any source is
    // the same instance.
    switch (car = buf[off])
    {
    case 'V':
      return VOID_TYPE;
    case 'Z':
      return BOOLEAN_TYPE;
    case 'C':
      return CHAR_TYPE;
    case 'B':
      return BYTE_TYPE;
    case 'S':
      return SHORT_TYPE;
    case 'I':
      return INT_TYPE;
    case 'F':
      return FLOAT_TYPE;
    case 'J':
      return LONG_TYPE;
    case 'D':
      return DOUBLE_TYPE;
    case '[':
      int len = 1;
      // There is no bounds check, so a truncated descriptor throws ArrayIndexOutOfBoundsException
      // instead of returning a type.
      while (buf[off + len] == '[')
        ++len;
      // An object element extends the descriptor to its ';'. A primitive element is the single
      // character after the last '['.
      if (buf[off + len] == 'L')
      {
        ++len;
        while (buf[off + len] != ';')
          ++len;
      }
      // The length covers the whole array descriptor. For "[[Ljava/lang/String;" at 0, len stops
      // at 19 and the length is 20.
      return new JvmType(T_ARRAY, buf, off, len + 1);
    case 'L':
      len = 1;
      while (buf[off + len] != ';')
        ++len;
      // Object types keep only the internal name, without 'L' and ';'. For "Ljava/lang/String;"
      // that is offset 1, length 16. appendDescriptor and getArgumentTypes add those two
      // characters back.
      return new JvmType(T_OBJECT, buf, off + 1, len - 1);
    default:
      // Any other first character, including '(', gives a method type spanning the rest of the
      // buffer.
      return new JvmType(T_METHOD, buf, off, buf.length - off);
    }
  }

  /**
   * The sort of this Jvm type.
   */
  private final int sort;

  /**
   * A buffer containing the internal name of this Jvm type. This field is only
   * used for reference and method types.
   */
  private final char[] chars;

  /**
   * The offset of the internal name of this Jvm type in {@link #chars chars},
   * or value of this type if it is a primitive type.
   */
  private final int offset;

  /**
   * The length of the internal name of this Jvm type.
   */
  private final int length;

  /**
   * Appends the descriptor corresponding to this type to the given string
   * buffer.
   *
   * @param buf
   *          the string buffer to which the descriptor must be appended.
   */
  private void appendDescriptor(final StringBuffer buf)
  {
    if (chars == null)
    { // primitive type
      // Only the top byte of the packed value is read here.
      buf.append((char) ((offset & 0xFF000000) >>> 24));
    } else if (sort == T_OBJECT)
    {
      buf.append('L');
      buf.append(chars, offset, length);
      buf.append(';');
    } else
    { // array or method type
      buf.append(chars, offset, length);
    }
  }

  /**
   * Appends the descriptor corresponding to the given class to the given string
   * buffer.
   *
   * @param buf
   *          the string buffer to which the descriptor must be appended.
   */
  private static void appendClassDescriptor(final StringBuffer buf,
    Class c)
  {
    String name;
    // Each pass peels one array dimension. Leaving the loop means a primitive element, while an
    // object element returns early.
    while (!c.isPrimitive())
    {
      if (c.isArray())
      {
        buf.append('[');
        c = c.getComponentType();
      } else
      {
        buf.append('L');
        // getName gives the dotted binary name, so '$' in nested class names is kept and only '.'
        // becomes '/'.
        name = c.getName();
        int len = name.length();
        for (int i = 0; i < len; ++i)
        {
          char car = name.charAt(i);
          buf.append(car == '.' ? '/' : car);
        }
        buf.append(';');
        return;
      }
    }
    // Long is the fall-through case, so every primitive not tested explicitly maps to 'J'.
    buf.append(c == Integer.TYPE ? 'I' : c == Void.TYPE ? 'V'
      : c == Boolean.TYPE ? 'Z' : c == Byte.TYPE ? 'B' : c == Character.TYPE ? 'C'
        : c == Short.TYPE ? 'S' : c == Double.TYPE ? 'D' : c == Float.TYPE ? 'F'
          : 'J');
  }

  /**
   * Returns the argument types of the given method descriptor.
   *
   * @param methodDescriptor
   *          a method descriptor.
   * @return the SyroVik of the arguments of the given method descriptor.
   */
  public static JvmType[] getArgumentTypes(final String methodDescriptor)
  {
    // First step: compute the number of argument types in methodDescriptor.
    int off = 1; // skip '('
    int size = 0;
    while (true)
    {
      char car = methodDescriptor.toCharArray()[off++];
      // First pass counts arguments. A '[' adds nothing because its element character is counted
      // next, and 'L' skips to ';'. "(I[JLjava/lang/Object;)V" gives 3.
      if (car == ')')
      {
        break;
      } else if (car == 'L')
      {
        while (methodDescriptor.toCharArray()[off++] != ';')
        {
        }
        ++size;
      } else if (car != '[')
      {
        ++size;
      }
    }
    // Second step: create a JvmType instance for each argument type.
    char[] buf = methodDescriptor.toCharArray();
    JvmType[] args = new JvmType[size];
    off = 1;
    size = 0;
    while (buf[off] != ')')
    {
      args[size] = parseTypeAt(buf, off);
      // Object lengths exclude 'L' and ';', hence the extra 2. Array and primitive lengths already
      // cover their characters.
      off += args[size].length + (args[size].sort == T_OBJECT ? 2 : 0);
      size += 1;
    }
    return args;
  }

  /**
   * Returns the size of the arguments and of the return value of methods of
   * this type. This method should only used for method types.
   *
   * @param desc
   *          the descriptor of the method type.
   * @return the size of the arguments of the method (plus one for the implicit
   *         this argument), argSize, and the size of its return value, retSize,
   *         packed into a single int i =
   *         <tt>(argSize &lt;&lt; 2) | retSize</tt> (argSize is therefore equal
   *         to <tt>i &gt;&gt; 2</tt>, and retSize to <tt>i &amp; 0x03</tt>).
   */
  public static int getArgumentsAndReturnSizes(final String desc)
  {
    // Starts at 1 for the implicit this argument.
    int n = 1;
    int c = 1;
    while (true)
    {
      char car = desc.charAt(c++);
      if (car == ')')
      {
        car = desc.charAt(c);
        // The return size is 0 for void, 2 for long or double and 1 otherwise.
        return n << 2 | (car == 'V' ? 0 : (car == 'D' || car == 'J' ? 2 : 1));
      } else if (car == 'L')
      {
        while (desc.charAt(c++) != ';')
        {
        }
        n += 1;
      } else if (car == '[')
      {
        // After the '[' run, the element character is left for the next pass, which adds its own
        // size.
        while ((car = desc.charAt(c)) == '[')
        {
          ++c;
        }
        if (car == 'D' || car == 'J')
        {
          // An array always takes one slot, but the next pass will add 2 for a D or J element, so
          // 1 is taken off first. "(IJ[D)V" gives n = 5 and returns 20.
          n -= 1;
        }
      } else if (car == 'D' || car == 'J')
      {
        n += 2;
      } else
      {
        n += 1;
      }
    }
  }

  /**
   * Returns the descriptor corresponding to the given class.
   *
   * @param c
   *          a class.
   * @return the descriptor corresponding to the given class.
   */
  public static String getDescriptor(Class c)
  {
    StringBuffer buf = new StringBuffer();
    appendClassDescriptor(buf, c);
    return buf.toString();
  }

  /**
   * Returns the internal name of the given class.
   *
   * @param c
   *          a class.
   * @return the internal name of the given class.
   */
  public static String getInternalName(Class c)
  {
    // For array classes getName is already descriptor-shaped, so "[Ljava.lang.String;" becomes
    // "[Ljava/lang/String;".
    return (c.getName()).replace('.', '/');
  }

  /**
   * Returns the descriptor corresponding to the given method.
   *
   * @param m
   *          a method.
   * @return the descriptor of the given method.
   */
  public static String getMethodDescriptor(Method m)
  {
    Class[] parameters = m.getParameterTypes();
    StringBuffer buf = new StringBuffer();
    buf.append('(');
    for (int i = 0; i < parameters.length; ++i)
    {
      appendClassDescriptor(buf, parameters[i]);
    }
    buf.append(')');
    appendClassDescriptor(buf, m.getReturnType());
    return buf.toString();
  }

  /**
   * Returns the JvmType corresponding to the given type descriptor.
   *
   * @param typeDescriptor
   *          a type or method descriptor.
   * @return the JvmType corresponding to the given type or method descriptor.
   */
  public static JvmType getType(final String typeDescriptor)
  {
    return parseTypeAt(typeDescriptor.toCharArray(), 0);
  }

  /**
   * Returns the JvmType corresponding to the given internal name.
   *
   * @param internalName
   *          an internal name.
   * @return the JvmType corresponding to the given internal name.
   */
  public static JvmType getObjectType(final String internalName)
  {
    char[] buf = internalName.toCharArray();
    // A leading '[' means the string is an array descriptor. An empty string throws
    // ArrayIndexOutOfBoundsException.
    return new JvmType(buf[0] == '[' ? T_ARRAY : T_OBJECT, buf, 0,
      buf.length);
  }

  /**
   * Returns the JvmType corresponding to the given class.
   *
   * @param c
   *          a class.
   * @return the JvmType corresponding to the given class.
   */
  public static JvmType getType(Class c)
  {
    if (c.isPrimitive())
    {
      if (c == Integer.TYPE)
      {
        return INT_TYPE;
      } else if (c == Void.TYPE)
      {
        return VOID_TYPE;
      } else if (c == Boolean.TYPE)
      {
        return BOOLEAN_TYPE;
      } else if (c == Byte.TYPE)
      {
        return BYTE_TYPE;
      } else if (c == Character.TYPE)
      {
        return CHAR_TYPE;
      } else if (c == Short.TYPE)
      {
        return SHORT_TYPE;
      } else if (c == Double.TYPE)
      {
        return DOUBLE_TYPE;
      } else if (c == Float.TYPE)
      {
        return FLOAT_TYPE;
      } else
      {
        return LONG_TYPE;
      }
    } else
    {
      // Reference classes go through their descriptor so they are stored the same way as parsed
      // ones.
      return getTypeFromDescriptor(getDescriptor(c));
    }
  }

  /**
   * Returns the JvmType corresponding to the given type descriptor.
   *
   * @param typeDescriptor
   *          a method or type descriptor.
   * @return the JvmType corresponding to the given type or method descriptor.
   */
  public static JvmType getTypeFromDescriptor(final String typeDescriptor)
  {
    return parseTypeAt(typeDescriptor.toCharArray(), 0);
  }

  /**
   * Tests if the given object is equal to this type.
   *
   * @param o
   *          the object to be compared to this type.
   * @return <tt>true</tt> if the given object is equal to this type.
   */
  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof JvmType))
    {
      return false;
    }
    JvmType t = (JvmType) o;
    if (sort != t.sort)
    {
      return false;
    }
    // Primitives compare by sort alone. Reference and method types compare their characters,
    // whatever buffer or offset holds them. So getObjectType("a/B") equals getType("La/B;").
    if (sort >= T_ARRAY)
    { // internal name, or argument types
      if (length != t.length)
      {
        return false;
      }
      for (int i = offset, j = t.offset, end = i + length; i < end; i++, j++)
      {
        if (chars[i] != t.chars[j])
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns the descriptor corresponding to this Java type.
   *
   * @return the descriptor corresponding to this Java type.
   */
  public String getDescriptor()
  {
    StringBuffer buf = new StringBuffer();
    appendDescriptor(buf);
    return buf.toString();
  }

  /**
   * Returns a hash code value for this type.
   *
   * @return a hash code value for this type.
   */
  @Override
  public int hashCode()
  {
    // This hashes the same characters that equals compares, keeping equal types at equal hash
    // codes.
    int hc = 13 * sort;
    if (sort >= T_ARRAY)
    { // internal name, or argument types
      for (int i = offset, end = i + length; i < end; i++)
      {
        hc = 17 * (hc + chars[i]);
      }
    }
    return hc;
  }

  /**
   * Returns the internal name or descriptor characters of this reference or
   * method type.
   *
   * @return the internal name of the object type, or the descriptor of the
   *         array or method type.
   */
  public String getStringValue()
  {
    // Only meaningful for reference and method types, because a primitive has no chars.
    return new String(chars, offset, length);
  }

  /**
   * Returns the sort of this Java type.
   *
   * @return {@link #T_VOID T_VOID}, {@link #T_BOOLEAN T_BOOLEAN},
   *         {@link #T_CHAR T_CHAR}, {@link #T_BYTE T_BYTE},
   *         {@link #T_SHORT T_SHORT}, {@link #T_INT T_INT},
   *         {@link #T_FLOAT T_FLOAT}, {@link #T_LONG T_LONG},
   *         {@link #T_DOUBLE T_DOUBLE}, {@link #T_ARRAY T_ARRAY},
   *         {@link #T_OBJECT T_OBJECT} or {@link #T_METHOD T_METHOD}.
   */
  public int getSort()
  {
    return sort;
  }

  /**
   * Returns the descriptor of this type.
   *
   * @return the descriptor of this type.
   */
  @Override
  public String toString()
  {
    return getDescriptor();
  }
  
}
