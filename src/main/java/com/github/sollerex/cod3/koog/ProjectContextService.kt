/*
 * Looks for marker files in the project root to classify the project, then builds a ProjectContext
 * holding build, test and run commands, frameworks and key config files; toPromptSection renders
 * it as markdown lines for a system prompt. detectContext keeps its first result in a field and
 * returns it until refreshContext clears it. detectProjectContext checks markers in a fixed
 * priority order and hands off to one builder per ecosystem. Several builders read the marker file
 * and scan it with plain substring checks. A missing project root becomes an UNKNOWN context, and
 * an unreadable file becomes empty text, so these cases do not throw.
 */
package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.util.requireProjectRoot
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

/**
 * Detects and provides context about the current project.
 */
@Service(Service.Level.PROJECT)
class ProjectContextService(private val project: Project) {

    companion object {
        fun getInstance(project: Project): ProjectContextService =
            project.getService(ProjectContextService::class.java)
    }

    private val logger = Logger.getInstance(ProjectContextService::class.java)

    // Cached context
    private var cachedContext: ProjectContext? = null

    /**
     * Project context information.
     */
    data class ProjectContext(
        val projectType: ProjectType,
        val buildSystem: BuildSystem?,
        val buildCommand: String?,
        val testCommand: String?,
        val runCommand: String?,
        val packageManager: String?,
        val language: String,
        val frameworks: List<String> = emptyList(),
        val configFiles: List<String> = emptyList(),
        val additionalInfo: Map<String, String> = emptyMap()
    ) {
        /**
         * Format as system prompt section.
         */
        fun toPromptSection(): String = buildString {
            // The header, Type and Language lines are always written; every other line is written
            // only when its field is non-null or non-empty. For example, the Rust context gives
            // six bullets: Type, Language, Build System, Build, Test and Run, then Package Manager
            // and Key configs.
            appendLine("## Project Context (auto-detected)")
            appendLine("- Type: ${projectType.displayName}")
            appendLine("- Language: $language")
            if (buildSystem != null) {
                appendLine("- Build System: ${buildSystem.displayName}")
            }
            if (buildCommand != null) {
                appendLine("- Build: `$buildCommand`")
            }
            if (testCommand != null) {
                appendLine("- Test: `$testCommand`")
            }
            if (runCommand != null) {
                appendLine("- Run: `$runCommand`")
            }
            if (packageManager != null) {
                appendLine("- Package Manager: $packageManager")
            }
            if (frameworks.isNotEmpty()) {
                appendLine("- Frameworks: ${frameworks.joinToString(", ")}")
            }
            if (configFiles.isNotEmpty()) {
                appendLine("- Key configs: ${configFiles.joinToString(", ")}")
            }
            // Each entry becomes its own bullet labelled by its key. The builders here fill this
            // map with mutableMapOf, so entries come out in insertion order.
            for ((key, value) in additionalInfo) {
                appendLine("- $key: $value")
            }
        }
    }

    /**
     * displayName is the text the prompt shows. UNKNOWN covers CMake, Make and the no-marker
     * fallback, as well as a missing project root.
     */
    enum class ProjectType(val displayName: String) {
        KOTLIN_JVM("Kotlin/JVM"),
        JAVA("Java"),
        KOTLIN_MULTIPLATFORM("Kotlin Multiplatform"),
        ANDROID("Android"),
        NODEJS("Node.js"),
        TYPESCRIPT("TypeScript"),
        PYTHON("Python"),
        RUST("Rust"),
        GO("Go"),
        RUBY("Ruby"),
        PHP("PHP"),
        DOTNET(".NET"),
        UNKNOWN("Unknown")
    }

    /**
     * The displayName of NPM, YARN and PNPM is lowercased in detectNodeProject to form the command
     * prefix, so renaming those values changes the generated commands.
     */
    enum class BuildSystem(val displayName: String) {
        GRADLE("Gradle"),
        MAVEN("Maven"),
        NPM("npm"),
        YARN("Yarn"),
        PNPM("pnpm"),
        CARGO("Cargo"),
        GO_MOD("Go Modules"),
        PIP("pip"),
        POETRY("Poetry"),
        BUNDLE("Bundler"),
        COMPOSER("Composer"),
        DOTNET_CLI(".NET CLI"),
        CMAKE("CMake"),
        MAKE("Make")
    }

    /**
     * Detect or retrieve cached project context.
     */
    fun detectContext(): ProjectContext {
        // The cache holds whatever the first call produced, including the UNKNOWN result from a
        // failed root lookup. Later calls skip all file checks until refreshContext clears the
        // cache.
        cachedContext?.let { return it }

        val basePath = try {
            project.requireProjectRoot()
        } catch (e: Exception) {
            // The fallback is cached before returning, so the root lookup is not retried on later
            // calls until refreshContext runs.
            logger.warn("Could not get project root", e)
            return ProjectContext(
                projectType = ProjectType.UNKNOWN,
                buildSystem = null,
                buildCommand = null,
                testCommand = null,
                runCommand = null,
                packageManager = null,
                language = "Unknown"
            ).also { cachedContext = it }
        }

        val context = detectProjectContext(basePath)
        cachedContext = context

        // buildSystem can be null, for example in the no-marker fallback; the safe call then logs
        // the text "null".
        logger.info("Detected project context: ${context.projectType.displayName}, ${context.buildSystem?.displayName}")
        return context
    }

    /**
     * Force re-detection of project context.
     */
    fun refreshContext(): ProjectContext {
        // The cache must be cleared first; otherwise detectContext would return the old value at
        // once.
        cachedContext = null
        return detectContext()
    }

    /**
     * The first marker found decides the result, so order matters. A root holding both
     * build.gradle.kts and package.json is treated as Gradle, and a Makefile counts only when no
     * earlier marker matched.
     */
    private fun detectProjectContext(basePath: Path): ProjectContext {
        // Check for Gradle
        if (exists(basePath, "build.gradle.kts") || exists(basePath, "build.gradle")) {
            return detectGradleProject(basePath)
        }

        // Check for Maven
        if (exists(basePath, "pom.xml")) {
            return detectMavenProject(basePath)
        }

        // Check for Node.js
        if (exists(basePath, "package.json")) {
            return detectNodeProject(basePath)
        }

        // Check for Rust
        if (exists(basePath, "Cargo.toml")) {
            return detectRustProject(basePath)
        }

        // Check for Go
        if (exists(basePath, "go.mod")) {
            return detectGoProject(basePath)
        }

        // Check for Python
        if (exists(basePath, "pyproject.toml") || exists(basePath, "setup.py") || exists(basePath, "requirements.txt")) {
            return detectPythonProject(basePath)
        }

        // Check for Ruby
        if (exists(basePath, "Gemfile")) {
            return detectRubyProject(basePath)
        }

        // Check for PHP
        if (exists(basePath, "composer.json")) {
            return detectPhpProject(basePath)
        }

        // Check for .NET
        if (hasFileWithExtension(basePath, "csproj") || hasFileWithExtension(basePath, "fsproj")) {
            // hasFileWithExtension looks only at direct children of the root, so a .csproj file in
            // a subfolder does not trigger this branch.
            return detectDotNetProject(basePath)
        }

        // Check for CMake
        if (exists(basePath, "CMakeLists.txt")) {
            // The commands assume an out-of-source build directory named build under the root.
            return ProjectContext(
                projectType = ProjectType.UNKNOWN,
                buildSystem = BuildSystem.CMAKE,
                buildCommand = "cmake --build build",
                testCommand = "ctest --test-dir build",
                runCommand = null,
                packageManager = null,
                language = "C/C++",
                configFiles = listOf("CMakeLists.txt")
            )
        }

        // Check for Make
        if (exists(basePath, "Makefile")) {
            return ProjectContext(
                projectType = ProjectType.UNKNOWN,
                buildSystem = BuildSystem.MAKE,
                buildCommand = "make",
                testCommand = "make test",
                runCommand = "make run",
                packageManager = null,
                language = "Unknown",
                configFiles = listOf("Makefile")
            )
        }

        // Reached when no marker matched. Unlike the root-failure path in detectContext, the
        // caller caches this value.
        return ProjectContext(
            projectType = ProjectType.UNKNOWN,
            buildSystem = null,
            buildCommand = null,
            testCommand = null,
            runCommand = null,
            packageManager = null,
            language = "Unknown"
        )
    }

    private fun detectGradleProject(basePath: Path): ProjectContext {
        // When both Groovy and Kotlin build scripts exist, the .kts file is the one read and
        // listed.
        val isKotlinDsl = exists(basePath, "build.gradle.kts")
        val configFile = if (isKotlinDsl) "build.gradle.kts" else "build.gradle"
        // A gradlew file at the root switches every generated command to the wrapper, e.g.
        // "./gradlew test" instead of "gradle test".
        val hasGradlew = exists(basePath, "gradlew")
        val gradleCmd = if (hasGradlew) "./gradlew" else "gradle"

        // Try to read build file to detect project type
        val buildContent = try {
            // If the read fails, the content is "", no branch below matches, and the type defaults
            // to KOTLIN_JVM.
            Files.readString(basePath.resolve(configFile))
        } catch (e: Throwable) { "" }

        val frameworks = mutableListOf<String>()
        val additionalInfo = mutableMapOf<String, String>()

        // Branches are tried top to bottom. A build script that names both an Android plugin and
        // multiplatform becomes ANDROID. The JAVA branch matches any occurrence of "java", even
        // inside a longer word, but only when no Kotlin plugin marker matched first.
        val projectType = when {
            buildContent.contains("com.android.application") ||
            buildContent.contains("com.android.library") -> {
                frameworks.add("Android")
                ProjectType.ANDROID
            }
            buildContent.contains("kotlin(\"multiplatform\")") ||
            buildContent.contains("org.jetbrains.kotlin.multiplatform") -> ProjectType.KOTLIN_MULTIPLATFORM
            buildContent.contains("kotlin(\"jvm\")") ||
            buildContent.contains("org.jetbrains.kotlin.jvm") -> ProjectType.KOTLIN_JVM
            buildContent.contains("java") -> ProjectType.JAVA
            else -> ProjectType.KOTLIN_JVM // Default for Gradle
        }

        // Detect frameworks
        if (buildContent.contains("org.springframework")) frameworks.add("Spring")
        // Each check is independent, so a script can add several frameworks. Android may already
        // be in the list from the type check above.
        if (buildContent.contains("io.ktor")) frameworks.add("Ktor")
        if (buildContent.contains("org.jetbrains.compose")) frameworks.add("Compose")
        if (buildContent.contains("intellij")) frameworks.add("IntelliJ Plugin")

        // Extract Kotlin version if available
        val kotlinVersionMatch = Regex("""kotlin.*version.*["'](\d+\.\d+\.\d+)["']""").find(buildContent)
        // The pattern needs kotlin, version and a quoted x.y.z on a single line, since "." does
        // not cross newlines. For `kotlin("jvm") version "1.2.3"` group 1 is "1.2.3". Only the
        // first matching line is used.
        if (kotlinVersionMatch != null) {
            additionalInfo["Kotlin Version"] = kotlinVersionMatch.groupValues[1]
        }

        // The build script always comes first. Both settings variants are listed if both exist.
        val configFiles = mutableListOf(configFile)
        if (exists(basePath, "settings.gradle.kts")) configFiles.add("settings.gradle.kts")
        if (exists(basePath, "settings.gradle")) configFiles.add("settings.gradle")
        if (exists(basePath, "gradle.properties")) configFiles.add("gradle.properties")

        // Android projects get installDebug as the run task. Language is "Java" only for JAVA, so
        // ANDROID and KOTLIN_MULTIPLATFORM also report Kotlin.
        return ProjectContext(
            projectType = projectType,
            buildSystem = BuildSystem.GRADLE,
            buildCommand = "$gradleCmd build",
            testCommand = "$gradleCmd test",
            runCommand = if (projectType == ProjectType.ANDROID) "$gradleCmd installDebug" else "$gradleCmd run",
            packageManager = "Gradle",
            language = if (projectType == ProjectType.JAVA) "Java" else "Kotlin",
            frameworks = frameworks,
            configFiles = configFiles,
            additionalInfo = additionalInfo
        )
    }

    private fun detectMavenProject(basePath: Path): ProjectContext {
        // As with Gradle, a wrapper script at the root replaces the global command, giving "./mvnw
        // package".
        val hasMvnw = exists(basePath, "mvnw")
        val mvnCmd = if (hasMvnw) "./mvnw" else "mvn"

        // On a read failure the content is "", which yields Java with no frameworks.
        val pomContent = try {
            Files.readString(basePath.resolve("pom.xml"))
        } catch (e: Throwable) { "" }

        val frameworks = mutableListOf<String>()
        if (pomContent.contains("spring-boot")) frameworks.add("Spring Boot")
        if (pomContent.contains("quarkus")) frameworks.add("Quarkus")
        if (pomContent.contains("micronaut")) frameworks.add("Micronaut")

        // Any "kotlin" substring anywhere in the POM, such as a plugin or dependency id, makes the
        // project Kotlin.
        val language = if (pomContent.contains("kotlin")) "Kotlin" else "Java"
        val projectType = if (language == "Kotlin") ProjectType.KOTLIN_JVM else ProjectType.JAVA

        return ProjectContext(
            projectType = projectType,
            buildSystem = BuildSystem.MAVEN,
            buildCommand = "$mvnCmd package",
            testCommand = "$mvnCmd test",
            runCommand = "$mvnCmd exec:java",
            packageManager = "Maven",
            language = language,
            frameworks = frameworks,
            configFiles = listOf("pom.xml")
        )
    }

    private fun detectNodeProject(basePath: Path): ProjectContext {
        // The fallback is "{}" rather than "", but either way no framework name matches.
        val packageJson = try {
            Files.readString(basePath.resolve("package.json"))
        } catch (e: Throwable) { "{}" }

        val hasYarn = exists(basePath, "yarn.lock")
        val hasPnpm = exists(basePath, "pnpm-lock.yaml")
        val hasTypeScript = exists(basePath, "tsconfig.json")

        // When both lock files are present, pnpm wins over Yarn.
        val buildSystem = when {
            hasPnpm -> BuildSystem.PNPM
            hasYarn -> BuildSystem.YARN
            else -> BuildSystem.NPM
        }

        // For PNPM this gives "pnpm" as both manager and prefix, so the build is "pnpm build". npm
        // needs "npm run", giving "npm run build".
        val pkgManager = buildSystem.displayName.lowercase()
        val runPrefix = if (buildSystem == BuildSystem.NPM) "npm run" else pkgManager

        // Detect frameworks
        val frameworks = mutableListOf<String>()
        // The quotes are part of the pattern, so a key like "react-dom" alone does not match
        // "\"react\"". A quoted value equal to the name would still match.
        if (packageJson.contains("\"react\"")) frameworks.add("React")
        if (packageJson.contains("\"vue\"")) frameworks.add("Vue")
        if (packageJson.contains("\"angular\"")) frameworks.add("Angular")
        if (packageJson.contains("\"next\"")) frameworks.add("Next.js")
        if (packageJson.contains("\"express\"")) frameworks.add("Express")
        if (packageJson.contains("\"@nestjs/core\"")) frameworks.add("NestJS")

        val configFiles = mutableListOf("package.json")
        if (hasTypeScript) configFiles.add("tsconfig.json")
        if (hasYarn) configFiles.add("yarn.lock")
        if (hasPnpm) configFiles.add("pnpm-lock.yaml")
        // package-lock.json is listed whenever no Yarn or pnpm lock exists, without checking that
        // it is present.
        if (!hasYarn && !hasPnpm) configFiles.add("package-lock.json")

        return ProjectContext(
            projectType = if (hasTypeScript) ProjectType.TYPESCRIPT else ProjectType.NODEJS,
            buildSystem = buildSystem,
            buildCommand = "$runPrefix build",
            testCommand = "$runPrefix test",
            runCommand = "$runPrefix start",
            packageManager = pkgManager,
            language = if (hasTypeScript) "TypeScript" else "JavaScript",
            frameworks = frameworks,
            configFiles = configFiles
        )
    }

    private fun detectRustProject(basePath: Path): ProjectContext {
        // Everything is fixed, and Cargo.lock is listed whether or not it exists.
        return ProjectContext(
            projectType = ProjectType.RUST,
            buildSystem = BuildSystem.CARGO,
            buildCommand = "cargo build",
            testCommand = "cargo test",
            runCommand = "cargo run",
            packageManager = "Cargo",
            language = "Rust",
            configFiles = listOf("Cargo.toml", "Cargo.lock")
        )
    }

    private fun detectGoProject(basePath: Path): ProjectContext {
        // Everything is fixed. "./..." makes go test cover every package below the root, and
        // go.sum is listed without an existence check.
        return ProjectContext(
            projectType = ProjectType.GO,
            buildSystem = BuildSystem.GO_MOD,
            buildCommand = "go build",
            testCommand = "go test ./...",
            runCommand = "go run .",
            packageManager = "Go Modules",
            language = "Go",
            configFiles = listOf("go.mod", "go.sum")
        )
    }

    private fun detectPythonProject(basePath: Path): ProjectContext {
        // A poetry.lock file selects Poetry for the build system, commands and package manager.
        // Without it, pip is used.
        val hasPoetry = exists(basePath, "poetry.lock")
        val hasPyproject = exists(basePath, "pyproject.toml")
        val buildSystem = if (hasPoetry) BuildSystem.POETRY else BuildSystem.PIP

        val frameworks = mutableListOf<String>()
        // The read runs even when detection came from pyproject.toml or setup.py alone. A missing
        // file gives "", so no frameworks are found. Django and Flask match ignoring case.
        val requirementsContent = try {
            Files.readString(basePath.resolve("requirements.txt"))
        } catch (e: Throwable) { "" }

        if (requirementsContent.contains("django", ignoreCase = true)) frameworks.add("Django")
        if (requirementsContent.contains("flask", ignoreCase = true)) frameworks.add("Flask")
        // Unlike Django and Flask, these two checks are case-sensitive.
        if (requirementsContent.contains("fastapi")) frameworks.add("FastAPI")
        if (requirementsContent.contains("pytest")) frameworks.add("pytest")

        // Only files that exist are listed, in this order: pyproject.toml, requirements.txt,
        // poetry.lock, setup.py.
        val configFiles = mutableListOf<String>()
        if (hasPyproject) configFiles.add("pyproject.toml")
        if (exists(basePath, "requirements.txt")) configFiles.add("requirements.txt")
        if (hasPoetry) configFiles.add("poetry.lock")
        if (exists(basePath, "setup.py")) configFiles.add("setup.py")

        // poetry.lock gives "poetry install". Otherwise requirements.txt gives "pip install -r
        // requirements.txt". A project with only pyproject.toml or setup.py gets "pip install .".
        return ProjectContext(
            projectType = ProjectType.PYTHON,
            buildSystem = buildSystem,
            buildCommand = if (hasPoetry) "poetry install" else if (exists(basePath, "requirements.txt")) "pip install -r requirements.txt" else "pip install .",
            testCommand = if (hasPoetry) "poetry run pytest" else "pytest",
            runCommand = "python main.py",
            packageManager = if (hasPoetry) "Poetry" else "pip",
            language = "Python",
            frameworks = frameworks,
            configFiles = configFiles
        )
    }

    private fun detectRubyProject(basePath: Path): ProjectContext {
        // The context is fixed regardless of the Gemfile's contents. Gemfile.lock is listed
        // without checking that it exists.
        return ProjectContext(
            projectType = ProjectType.RUBY,
            buildSystem = BuildSystem.BUNDLE,
            buildCommand = "bundle install",
            testCommand = "bundle exec rspec",
            runCommand = "bundle exec ruby main.rb",
            packageManager = "Bundler",
            language = "Ruby",
            configFiles = listOf("Gemfile", "Gemfile.lock")
        )
    }

    private fun detectPhpProject(basePath: Path): ProjectContext {
        // A read failure gives "{}", so neither framework is added.
        val composerJson = try {
            Files.readString(basePath.resolve("composer.json"))
        } catch (e: Throwable) { "{}" }

        val frameworks = mutableListOf<String>()
        if (composerJson.contains("laravel")) frameworks.add("Laravel")
        if (composerJson.contains("symfony")) frameworks.add("Symfony")

        // The run command is the same no matter which frameworks were found.
        return ProjectContext(
            projectType = ProjectType.PHP,
            buildSystem = BuildSystem.COMPOSER,
            buildCommand = "composer install",
            testCommand = "composer test",
            runCommand = "php artisan serve",
            packageManager = "Composer",
            language = "PHP",
            frameworks = frameworks,
            configFiles = listOf("composer.json", "composer.lock")
        )
    }

    private fun detectDotNetProject(basePath: Path): ProjectContext {
        // The config entries are glob-style patterns, not real file names. Language is always
        // "C#", even when detection came only from an .fsproj file.
        return ProjectContext(
            projectType = ProjectType.DOTNET,
            buildSystem = BuildSystem.DOTNET_CLI,
            buildCommand = "dotnet build",
            testCommand = "dotnet test",
            runCommand = "dotnet run",
            packageManager = "NuGet",
            language = "C#",
            configFiles = listOf("*.csproj", "*.sln")
        )
    }

    /**
     * The name is resolved against the root, so nested paths such as "sub/file" also work.
     * Files.exists returns false both when the file is absent and when its existence cannot be
     * determined.
     */
    private fun exists(basePath: Path, fileName: String): Boolean = Files.exists(basePath.resolve(fileName))

    private fun hasFileWithExtension(basePath: Path, extension: String): Boolean {
        return try {
            // use closes the directory stream after the scan. The suffix is tested on the full
            // path text, so "App.csproj" matches "csproj". Any error while listing counts as no
            // match.
            Files.list(basePath).use { stream ->
                stream.anyMatch { it.toString().endsWith(".$extension") }
            }
        } catch (e: Throwable) {
            false
        }
    }
}
