/*
 * Loads the bundled Jolt JNI library once per class loader and prepares Jolt for use. load selects
 * a resource from os.name and os.arch, copies it into a new temporary directory, loads it from
 * there, and then registers Jolt's allocator, callbacks, factory and types.
 */
package dev.ragdoll.physics.jolt;

import com.github.stephengold.joltjni.Jolt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/** Extracts and initialises the bundled Windows/Linux x86-64 Jolt JNI library. */
public final class JoltNativeLoader {
  /**
   * This flag is set only after every step succeeds, so a failed load is attempted again on the
   * next call.
   */
  private static boolean loaded;

  private JoltNativeLoader() {}

  public static synchronized void load() {
    if (loaded) {
      return;
    }
    NativeResource resource = selectResource();
    try (InputStream stream = JoltNativeLoader.class.getResourceAsStream(resource.path())) {
      if (stream == null) {
        throw new IllegalStateException("Missing bundled Jolt native library: " + resource.path());
      }
      Path directory = Files.createTempDirectory("ragdoll-jolt-");
      Path library = directory.resolve(resource.fileName());
      Files.copy(stream, library, StandardCopyOption.REPLACE_EXISTING);
      library.toFile().deleteOnExit();
      directory.toFile().deleteOnExit();
      System.load(library.toAbsolutePath().toString());
    } catch (IOException exception) {
      throw new IllegalStateException("Failed to extract the bundled Jolt native library", exception);
    }
    // The allocator and callbacks are installed before the factory is created, and types are
    // registered only after the factory exists.
    Jolt.registerDefaultAllocator();
    Jolt.installDefaultTraceCallback();
    Jolt.installDefaultAssertCallback();
    // A false result means a factory already exists.
    if (!Jolt.newFactory()) {
      throw new IllegalStateException("Jolt factory is already initialized by an incompatible owner");
    }
    Jolt.registerTypes();
    loaded = true;
  }

  private static NativeResource selectResource() {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
    // Only amd64 and x86_64 are accepted, before the OS is checked.
    if (!architecture.equals("amd64") && !architecture.equals("x86_64")) {
      throw new IllegalStateException("Ragdoll supports only x86-64, current architecture: " + architecture);
    }
    if (os.contains("win")) {
      return new NativeResource(
          "/windows/x86-64/com/github/stephengold/joltjni.dll", "joltjni.dll");
    }
    if (os.contains("linux")) {
      return new NativeResource(
          "/linux/x86-64/com/github/stephengold/libjoltjni.so", "libjoltjni.so");
    }
    throw new IllegalStateException("Ragdoll supports only Windows and Linux, current OS: " + os);
  }

  private record NativeResource(String path, String fileName) {}
}
