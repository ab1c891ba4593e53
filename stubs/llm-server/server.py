# Stand-in for an OpenAI-compatible LLM provider (a real LLM can't be had here).
#
# Python 3 standard library only. Every answer is computed from the request, never fixed text:
#   GET  /v1/models             a few model ids
#   POST /v1/chat/completions   streamed (SSE) or not; native tool calls when the request carries
#                               `tools`; the agent's JSON event lines (KoogPromptTemplates) when the
#                               system prompt asks for them
#   POST /v1/embeddings         64-dim vectors from hashed word counts, L2-normalized
#   POST /v1/completions        fill-in-the-middle completion computed from prompt/suffix
#
# Routes match on the end of the path, so a base URL with or without /v1 (or with it doubled)
# still reaches the right handler; the log shows the exact path that was asked for.
#
# Usage: python3 stubs/llm-server/server.py [--host 127.0.0.1] [--port 18080] [--delay-ms 15]
#
# How to drive it from a chat:
#   "call <tool_name> {json args}" or "use tool <tool_name> with {json args}" makes the model ask
#   for that tool (native tool_calls, or a {"type":"tool",...} event line in the agent protocol);
#   once the tool result comes back the reply quotes what the tool returned.

import argparse
import hashlib
import json
import math
import re
import sys
import threading
import time
import uuid
from collections import Counter, OrderedDict
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = [
    ("stand-in-chat", "General chat model of the stand-in"),
    ("stand-in-coder", "Code model of the stand-in (chat and FIM completions)"),
    ("stand-in-embed", "Embedding model of the stand-in (64 dimensions)"),
]
EMBEDDING_DIM = 64
STARTED_AT = int(time.time())
DELAY_SECONDS = 0.015
_log_lock = threading.Lock()

WORD_RE = re.compile(r"[\w][\w'\-]*", re.UNICODE)
IDENT_RE = re.compile(r"[A-Za-z_][A-Za-z0-9_]*")


def log(message):
    with _log_lock:
        sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), message))
        sys.stderr.flush()


# ---------------------------------------------------------------------------------------------
# Request reading helpers
# ---------------------------------------------------------------------------------------------

def content_text(content):
    """Message content as plain text: a string, a list of parts, or null."""
    if content is None:
        return ""
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        parts = []
        for part in content:
            if isinstance(part, str):
                parts.append(part)
            elif isinstance(part, dict):
                if isinstance(part.get("text"), str):
                    parts.append(part["text"])
                elif part.get("type") in ("image_url", "input_image", "image"):
                    parts.append("[image]")
        return "\n".join(parts)
    if isinstance(content, dict) and isinstance(content.get("text"), str):
        return content["text"]
    return str(content)


def words_of(text):
    return WORD_RE.findall(text or "")


def estimate_tokens(text):
    return max(1, int(math.ceil(len(text or "") / 4.0))) if text else 0


def decode_json_at(text, start):
    """Decodes the JSON value that starts at text[start]; returns (value, end) or (None, start)."""
    try:
        value, end = json.JSONDecoder().raw_decode(text, start)
        return value, end
    except ValueError:
        return None, start


class Conversation:
    """What the stand-in reads out of a chat completion request."""

    def __init__(self, body):
        self.body = body
        self.model = body.get("model") or MODELS[0][0]
        self.messages = [m for m in (body.get("messages") or []) if isinstance(m, dict)]
        self.system = "\n\n".join(
            content_text(m.get("content")) for m in self.messages if m.get("role") in ("system", "developer")
        )
        self.native_tools = []
        for tool in body.get("tools") or []:
            if isinstance(tool, dict):
                fn = tool.get("function") if isinstance(tool.get("function"), dict) else tool
                if isinstance(fn, dict) and fn.get("name"):
                    self.native_tools.append(fn["name"])
        # The agent's prompt-level protocol (KoogPromptTemplates.agentSystemPrompt): newline
        # delimited {"type":"text"|"tool"} events, with the tools listed under "# Available Tools".
        self.event_protocol = ('"type":"tool"' in self.system and
                               ("newline-delimited JSON" in self.system or "JSON events" in self.system))
        self.protocol_tools = self._protocol_tool_names() if self.event_protocol else []
        self.thinking = isinstance(body.get("thinking"), dict) and body["thinking"].get("type") == "enabled"

    def _protocol_tool_names(self):
        names = []
        section = re.search(r"# Available Tools\n(.*?)(?:\n\s*\n|\Z)", self.system, re.S)
        if section:
            for line in section.group(1).splitlines():
                m = re.match(r"\s*-\s*([A-Za-z_][\w.\-]*)\(", line)
                if m:
                    names.append(m.group(1))
        return names

    @property
    def available_tools(self):
        return self.native_tools if self.native_tools else self.protocol_tools

    def user_texts(self):
        return [content_text(m.get("content")) for m in self.messages if m.get("role") == "user"]

    def first_user_text(self):
        for text in self.user_texts():
            if not is_reminder(text) and not text.startswith("TOOL_RESULT "):
                return text
        return ""

    def last_turn(self):
        """The message the reply answers: ("tool", message) or ("user", text) or (None, "").

        System reminders sent as user turns ("[System Reminder]...") are skipped; an assistant
        message at the end (a prefill) is passed over to the user turn before it.
        """
        for message in reversed(self.messages):
            role = message.get("role")
            if role in ("system", "developer", "assistant"):
                continue
            if role in ("tool", "function"):
                return "tool", message
            if role == "user":
                text = content_text(message.get("content"))
                if is_reminder(text):
                    continue
                if text.lstrip().startswith("TOOL_RESULT "):
                    return "tool", message
                return "user", text
        return None, ""

    def tool_name_for_call_id(self, call_id):
        for message in reversed(self.messages):
            for call in message.get("tool_calls") or []:
                if isinstance(call, dict) and call.get("id") == call_id:
                    fn = call.get("function") or {}
                    return fn.get("name")
        return None

    def prompt_tokens(self):
        return sum(estimate_tokens(content_text(m.get("content"))) for m in self.messages)


def is_reminder(text):
    return (text or "").lstrip().startswith("[System Reminder]")


# ---------------------------------------------------------------------------------------------
# Replies
# ---------------------------------------------------------------------------------------------

TOOL_REQUEST_RE = re.compile(
    r"\b(?:call|use\s+(?:the\s+)?tool|run\s+(?:the\s+)?tool|invoke)\s+`?([A-Za-z_][\w.\-]*)`?",
    re.I,
)


def find_tool_request(text, available):
    """("name", args, error) for 'call <name> {json}' / 'use tool <name> with {json}', else None."""
    for match in TOOL_REQUEST_RE.finditer(text or ""):
        name = match.group(1)
        rest = text[match.end():]
        lead = re.match(r"\s*(?:with\s+)?(?:arguments\s+|args\s+)?", rest, re.I)
        brace_at = match.end() + (lead.end() if lead else 0)
        has_json = brace_at < len(text) and text[brace_at] == "{"
        if name not in available and not has_json:
            continue  # "call" in ordinary prose
        args = {}
        if has_json:
            value, _ = decode_json_at(text, brace_at)
            if not isinstance(value, dict):
                return name, None, "the arguments after `%s` are not a JSON object" % name
            args = value
        if available and name not in available:
            return name, None, "the tool `%s` is not offered in this request" % name
        if not available:
            return name, None, "this request offers no tools"
        return name, args, None
    return None


def fence_for(text):
    longest = max([len(run) for run in re.findall(r"`+", text)] + [2])
    return "`" * (longest + 1)


def truncate(text, limit):
    return text if len(text) <= limit else text[:limit] + "\u2026"


def default_reply(conv, text):
    typed = text.strip()
    words = words_of(typed)
    counts = Counter(w.lower() for w in words)
    distinct = list(OrderedDict((w.lower(), w) for w in words).values())
    lines = ["### Stand-in reply", ""]
    if not words:
        lines.append("Your message has no words, so there is nothing to echo.")
        return "\n".join(lines)
    lines.append('You wrote %d word%s (%d characters): "%s"' % (
        len(words), "" if len(words) == 1 else "s", len(typed), truncate(" ".join(typed.split()), 300)))
    lines.append("")
    lines.append("**Reversed word order:** %s" % truncate(" ".join(reversed(words)), 400))
    lines.append("")
    lines.append("**Words:**")
    for word in distinct[:8]:
        lines.append("- `%s` \u00d7%d" % (word, counts[word.lower()]))
    if len(distinct) > 8:
        lines.append("- \u2026 and %d more" % (len(distinct) - 8))
    code = re.search(r"```([\w+\-]*)\n(.*?)```", typed, re.S)
    block = re.search(r"<<<\n(.*?)\n>>>", text, re.S)
    snippet, lang = (code.group(2), code.group(1)) if code else ((block.group(1), "") if block else (None, ""))
    if snippet is not None:
        snippet_lines = snippet.rstrip("\n").splitlines()
        lines.append("")
        lines.append("The code you sent has %d line%s; the first one is:" % (
            len(snippet_lines), "" if len(snippet_lines) == 1 else "s"))
        first = snippet_lines[0] if snippet_lines else ""
        fence = fence_for(first)
        lines.extend([fence + lang, first, fence])
    user_turns = len([t for t in conv.user_texts() if not is_reminder(t) and not t.startswith("TOOL_RESULT ")])
    tools = conv.available_tools
    lines.append("")
    lines.append("_Turn %d of this conversation; %s._" % (
        user_turns, "%d tools offered" % len(tools) if tools else "no tools offered"))
    return "\n".join(lines)


def title_reply(conv):
    source = conv.first_user_text()
    cleaned = re.sub(r"```.*?```", " ", source, flags=re.S)
    words = [w for w in words_of(cleaned)][:5]
    return " ".join(words) if words else "New chat"


def is_title_request(conv, last_text):
    if re.search(r"\btitle\b", conv.system, re.I) and len(conv.system) < 4000:
        return True
    return bool(re.search(r"\b(generate|make|give|create|suggest|write)\b.{0,40}\btitle\b", last_text or "", re.I))


def compression_reply(conv, text):
    blocks = re.findall(r"\[(USER|ASSISTANT|TOOL_RESULT|SYSTEM)\]\n(.*?)(?=\n\[(?:USER|ASSISTANT|TOOL_RESULT|SYSTEM)\]\n|\n=== END HISTORY ===|\Z)",
                        text, re.S)
    first_user = next((body.strip().splitlines()[0] for role, body in blocks if role == "USER" and body.strip()), "")
    roles = Counter(role for role, _ in blocks)
    tool_names = []
    for role, body in blocks:
        if role == "TOOL_RESULT":
            m = re.match(r"\s*TOOL_RESULT\s+(\S+)", body)
            tool_names.append(m.group(1) if m else "tool")
    recent = [(role, body.strip().splitlines()[0] if body.strip() else "") for role, body in blocks][-5:]
    out = ["<state_snapshot>",
           "    <overall_goal>%s</overall_goal>" % escape_xml(truncate(first_user, 200)),
           "    <key_knowledge>",
           "     - Messages summarized: %d (user %d, assistant %d, tool results %d)" % (
               len(blocks), roles["USER"], roles["ASSISTANT"], roles["TOOL_RESULT"]),
           "    </key_knowledge>",
           "    <file_system_state>",
           "     - Tools used: %s" % (", ".join(sorted(set(tool_names))) or "none"),
           "    </file_system_state>",
           "    <recent_actions>"]
    for role, first_line in recent:
        out.append("     - %s: %s" % (role, escape_xml(truncate(first_line, 120))))
    out += ["    </recent_actions>",
            "    <current_plan>",
            "     1. [IN PROGRESS] %s" % escape_xml(truncate(first_user, 120)),
            "    </current_plan>",
            "</state_snapshot>"]
    return "\n".join(out)


def escape_xml(text):
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")


COMMENT_PREFIX = [
    (("python", "shell", "bash", "yaml", "toml", "properties", "ruby", "perl", "r ", "dockerfile", "makefile",
      "plain text", "text"), "# "),
    (("sql", "lua", "haskell"), "-- "),
]


def comment_line(language, text, indent):
    lang = (language or "").lower()
    if any(tag in lang for tag in ("xml", "html", "markdown")):
        return "%s<!-- %s -->" % (indent, text)
    for tags, prefix in COMMENT_PREFIX:
        if any(lang.startswith(tag.strip()) or lang == tag.strip() for tag in tags):
            return indent + prefix + text
    return indent + "// " + text


def inline_edit_reply(text):
    """An edit of the selection / file computed from the instruction."""
    instruction = re.search(r"Instruction:\n(.*?)\n\n", text, re.S)
    instruction = instruction.group(1).strip() if instruction else ""
    language = re.search(r"^Language: (.*)$", text, re.M)
    language = language.group(1).strip() if language else ""
    block = re.search(r"(?:Selection|File content):\n<<<\n(.*)\n>>>", text, re.S)
    original = block.group(1) if block else ""
    low = instruction.lower()
    m = re.search(r"\b(?:rename|replace)\s+`?([\w.]+)`?\s+(?:to|with|by)\s+`?([\w.]+)`?", instruction, re.I)
    if m:
        return re.sub(r"\b%s\b" % re.escape(m.group(1)), m.group(2), original)
    if "upper" in low:
        return original.upper()
    if "lower" in low:
        return original.lower()
    if re.search(r"\bsort\b", low):
        return "\n".join(sorted(original.splitlines()))
    if re.search(r"\b(remove|delete|strip)\b.*\bcomments?\b", low):
        kept = [line for line in original.splitlines()
                if not re.match(r"\s*(//|#(?!!)|--\s|/\*|\*|<!--)", line)]
        return "\n".join(kept)
    first = next((line for line in original.splitlines() if line.strip()), "")
    indent = re.match(r"\s*", first).group(0)
    note = instruction or "edited"
    return comment_line(language, "Stand-in edit: " + " ".join(note.split()), indent) + "\n" + original


def tool_result_reply(conv, message):
    if message.get("role") in ("tool", "function"):
        name = conv.tool_name_for_call_id(message.get("tool_call_id")) or message.get("name") or "tool"
        result = content_text(message.get("content"))
    else:
        raw = content_text(message.get("content")).lstrip()[len("TOOL_RESULT "):]
        m = re.match(r"(\S+)\s*", raw)
        name = m.group(1) if m else "tool"
        pos = m.end() if m else 0
        if pos < len(raw) and raw[pos] == "{":
            _, pos = decode_json_at(raw, pos)
        result = raw[pos + 1:] if raw[pos:pos + 1] == ":" else raw[pos:]
    result = result.strip() or "[no output]"
    result_lines = result.splitlines()
    shown = truncate(result, 1500)
    fence = fence_for(shown)
    return "\n".join([
        "### Tool result",
        "",
        "The tool `%s` returned %d line%s (%d characters):" % (
            name, len(result_lines), "" if len(result_lines) == 1 else "s", len(result)),
        "",
        fence + "text",
        shown,
        fence,
    ])


def fim_completion(prefix, suffix, max_chars=None):
    """A completion computed from the code around the caret."""
    last_line = prefix.rsplit("\n", 1)[-1]
    corpus = prefix + "\n" + suffix
    partial = re.search(r"[A-Za-z_][A-Za-z0-9_]*$", last_line)
    completion = ""
    if partial:
        stem = partial.group(0)
        candidates = Counter(w for w in IDENT_RE.findall(corpus) if w.startswith(stem) and w != stem)
        if candidates:
            best = sorted(candidates.items(), key=lambda kv: (-kv[1], len(kv[0]), kv[0]))[0][0]
            completion = best[len(stem):]
            if re.search(re.escape(best) + r"\s*\(", corpus) and not suffix.lstrip().startswith("("):
                completion += "()"
    elif last_line.rstrip().endswith("."):
        receiver = re.search(r"([A-Za-z_][A-Za-z0-9_]*)\.$", last_line.rstrip())
        if receiver:
            members = Counter(re.findall(re.escape(receiver.group(1)) + r"\.([A-Za-z_][A-Za-z0-9_]*)", prefix[:-1]))
            if members:
                completion = members.most_common(1)[0][0]
    elif last_line.strip() == "":
        previous = [line for line in prefix.split("\n")[:-1] if line.strip()]
        if previous:
            prev = previous[-1]
            indent = re.match(r"\s*", prev).group(0)
            body = prev.strip()
            if body.endswith(("{", ":", "(", "[")):
                indent += "    "
                names = [w for w in IDENT_RE.findall(prefix) if len(w) > 1]
                inner = {"{": "// TODO", ":": "pass"}.get(body[-1], names[-1] if names else "")
                completion = indent[len(last_line):] + inner
            else:
                # Repeats the shape of the line above, e.g. "val a = 1" -> "val a = 1".
                completion = indent[len(last_line):] + body
    else:
        tail = last_line.rstrip()
        if tail.endswith(("=", "(", ",", "return")):
            names = [w for w in IDENT_RE.findall(prefix) if len(w) > 1]
            if names:
                completion = (" " if not last_line.endswith(" ") else "") + names[-1]
        elif tail.endswith("{"):
            indent = re.match(r"\s*", last_line).group(0)
            completion = "\n" + indent + "    \n" + indent + "}"
    if max_chars is not None and max_chars > 0:
        completion = completion[:max_chars]
    return completion


def split_fim_prompt(body):
    prompt = body.get("prompt")
    if isinstance(prompt, list):
        prompt = prompt[0] if prompt else ""
    prompt = prompt if isinstance(prompt, str) else ""
    suffix = body.get("suffix") if isinstance(body.get("suffix"), str) else ""
    for begin, hole, end in (("<|fim_prefix|>", "<|fim_suffix|>", "<|fim_middle|>"),
                             ("<|fim\u2581begin|>", "<|fim\u2581hole|>", "<|fim\u2581end|>"),
                             ("<fim_prefix>", "<fim_suffix>", "<fim_middle>")):
        if begin in prompt and hole in prompt:
            pre = prompt.split(begin, 1)[1]
            pre, rest = pre.split(hole, 1)
            return pre, rest.split(end, 1)[0]
    return prompt, suffix


def apply_stop(text, stop):
    if isinstance(stop, str):
        stop = [stop]
    for s in stop or []:
        if isinstance(s, str) and s and s in text:
            text = text[:text.index(s)]
    return text


def chat_fim_reply(text):
    prefix = re.search(r"PREFIX:\n(.*?)\n\nSUFFIX:", text, re.S)
    suffix = re.search(r"SUFFIX:\n(.*?)\n\nCOMPLETION:", text, re.S)
    return fim_completion(prefix.group(1) if prefix else "", suffix.group(1) if suffix else "")


class Plan:
    """What to answer: text (markdown/plain) and/or one tool call."""

    def __init__(self, kind, text="", tool=None, reasoning=""):
        self.kind = kind
        self.text = text
        self.tool = tool  # (name, args)
        self.reasoning = reasoning


def plan_reply(conv):
    role, last = conv.last_turn()
    last_text = last if role == "user" else ""
    tools = conv.available_tools
    reasoning = "The request has %d message%s and offers %d tool%s; " % (
        len(conv.messages), "" if len(conv.messages) == 1 else "s", len(tools), "" if len(tools) == 1 else "s")
    if "conversation history compressor" in conv.system:
        return Plan("compression", compression_reply(conv, last_text), reasoning=reasoning + "summarizing history.")
    if role == "user" and "You are an expert code editor" in conv.system:
        return Plan("inline-edit", inline_edit_reply(last_text), reasoning=reasoning + "editing the code.")
    if role == "user" and ("inline completion" in conv.system.lower() or
                           ("PREFIX:\n" in last_text and "COMPLETION:" in last_text)):
        return Plan("chat-fim", chat_fim_reply(last_text), reasoning=reasoning + "completing code.")
    if role == "user" and is_title_request(conv, last_text):
        return Plan("title", title_reply(conv), reasoning=reasoning + "writing a title.")
    if role == "tool":
        return Plan("tool-result", tool_result_reply(conv, last), reasoning=reasoning + "reporting a tool result.")
    if role == "user":
        request = find_tool_request(last_text, tools)
        if request:
            name, args, error = request
            if error:
                listing = ", ".join("`%s`" % t for t in tools[:40]) or "none"
                return Plan("tool-refused", "### Stand-in reply\n\nI can't call `%s`: %s.\n\nTools offered: %s" % (
                    name, error, listing), reasoning=reasoning + "the tool request can't be met.")
            return Plan("tool-call", "Calling `%s`." % name, tool=(name, args),
                        reasoning=reasoning + "the user asked for the tool %s." % name)
        return Plan("reply", default_reply(conv, last_text), reasoning=reasoning + "answering the message.")
    return Plan("reply", "### Stand-in reply\n\nThe request has no user message to answer.", reasoning=reasoning)


# ---------------------------------------------------------------------------------------------
# Output shapes
# ---------------------------------------------------------------------------------------------

def event_lines(plan):
    """The agent protocol: one JSON event per line."""
    lines = []
    blocks = re.split(r"\n\s*\n", plan.text.strip()) if plan.text.strip() else []
    for i, block in enumerate(blocks):
        content = block + ("\n\n" if i < len(blocks) - 1 else "")
        lines.append(json.dumps({"type": "text", "content": content}, ensure_ascii=False, separators=(",", ":")))
    if plan.tool:
        lines.append(json.dumps({"type": "tool", "name": plan.tool[0], "arguments": plan.tool[1]},
                                ensure_ascii=False, separators=(",", ":")))
    return [line + "\n" for line in lines]


def text_pieces(text, size=12):
    """Splits text into small pieces at word boundaries, keeping every character."""
    pieces, current = [], ""
    for token in re.findall(r"\S+\s*|\s+", text):
        current += token
        if len(current) >= size:
            pieces.append(current)
            current = ""
    if current:
        pieces.append(current)
    return pieces


def call_id_for(conv, name, args):
    seed = "%s|%s|%d" % (name, json.dumps(args, sort_keys=True), len(conv.messages))
    return "call_" + hashlib.sha1(seed.encode("utf-8")).hexdigest()[:24]


def usage_block(prompt_tokens, completion_text):
    completion_tokens = estimate_tokens(completion_text)
    return {"prompt_tokens": prompt_tokens, "completion_tokens": completion_tokens,
            "total_tokens": prompt_tokens + completion_tokens}


# ---------------------------------------------------------------------------------------------
# Embeddings
# ---------------------------------------------------------------------------------------------

def embed(text):
    vector = [0.0] * EMBEDDING_DIM
    for word, count in Counter(w.lower() for w in words_of(text)).items():
        h = int.from_bytes(hashlib.blake2b(word.encode("utf-8"), digest_size=8).digest(), "big")
        vector[h % EMBEDDING_DIM] += float(count)
    norm = math.sqrt(sum(v * v for v in vector))
    if norm == 0.0:
        vector[0] = 1.0  # no words: a unit vector, so cosine similarity stays defined
        return vector
    return [v / norm for v in vector]


def embedding_inputs(value):
    if isinstance(value, str):
        return [value]
    if isinstance(value, list):
        if value and all(isinstance(v, int) for v in value):
            return [" ".join("t%d" % v for v in value)]
        out = []
        for item in value:
            if isinstance(item, str):
                out.append(item)
            elif isinstance(item, list):
                out.append(" ".join("t%s" % v for v in item))
            else:
                out.append(str(item))
        return out
    return [""]


# ---------------------------------------------------------------------------------------------
# HTTP
# ---------------------------------------------------------------------------------------------

class ClientGone(Exception):
    pass


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "llm-stand-in/1.0"

    def log_message(self, fmt, *args):  # the request line is logged by log_request below
        pass

    def log_request(self, code="-", size="-"):
        log("  -> %s" % code)

    def parse_request(self):
        ok = super().parse_request()
        if ok:
            log(self.requestline)
        return ok

    # -- plumbing --------------------------------------------------------------------------

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size_line = self.rfile.readline().strip()
                size = int(size_line.split(b";")[0] or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
            return data
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def read_json(self):
        raw = self.read_body()
        if not raw.strip():
            return {}
        try:
            value = json.loads(raw.decode("utf-8"))
        except (ValueError, UnicodeDecodeError) as exc:
            raise BadRequest("request body is not valid JSON: %s" % exc)
        if not isinstance(value, dict):
            raise BadRequest("request body must be a JSON object")
        return value

    def send_json(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_error_json(self, status, message, kind="invalid_request_error"):
        self.send_json(status, {"error": {"message": message, "type": kind, "code": status}})

    def start_sse(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()

    def write_chunk(self, data):
        try:
            self.wfile.write(b"%x\r\n%s\r\n" % (len(data), data))
            self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError, ConnectionAbortedError):
            raise ClientGone()

    def sse(self, payload):
        text = payload if isinstance(payload, str) else json.dumps(payload, ensure_ascii=False, separators=(",", ":"))
        self.write_chunk(("data: %s\n\n" % text).encode("utf-8"))

    def end_sse(self):
        self.sse("[DONE]")
        self.write_chunk(b"")

    def route(self):
        return self.path.split("?", 1)[0].rstrip("/")

    # -- GET -------------------------------------------------------------------------------

    def do_GET(self):
        path = self.route()
        if path.endswith("/models"):
            self.send_json(200, {"object": "list", "data": [model_entry(mid, desc) for mid, desc in MODELS]})
            return
        m = re.search(r"/models/(.+)$", path)
        if m:
            for mid, desc in MODELS:
                if mid == m.group(1):
                    self.send_json(200, model_entry(mid, desc))
                    return
            self.send_error_json(404, "model %s does not exist" % m.group(1))
            return
        if path in ("", "/health", "/v1"):
            self.send_json(200, {"status": "ok", "stand_in": "OpenAI-compatible LLM provider",
                                 "models": [mid for mid, _ in MODELS]})
            return
        self.send_error_json(404, "no route for GET %s" % path)

    # -- POST ------------------------------------------------------------------------------

    def do_POST(self):
        path = self.route()
        try:
            body = self.read_json()
            if path.endswith("/chat/completions"):
                self.chat_completions(body)
            elif path.endswith("/embeddings"):
                self.embeddings(body)
            elif path.endswith("/completions"):
                self.completions(body)
            else:
                self.send_error_json(404, "no route for POST %s" % path)
        except BadRequest as exc:
            log("  400 %s" % exc)
            self.send_error_json(400, str(exc))
        except ClientGone:
            log("  client closed the stream")
            self.close_connection = True

    def chat_completions(self, body):
        if not isinstance(body.get("messages"), list) or not body["messages"]:
            raise BadRequest("'messages' must be a non-empty list")
        conv = Conversation(body)
        plan = plan_reply(conv)
        stream = bool(body.get("stream"))
        shape = "native-tools" if conv.native_tools else ("event-lines" if conv.event_protocol else "plain")
        log("  chat model=%s stream=%s messages=%d tools=%d shape=%s -> %s%s" % (
            conv.model, stream, len(conv.messages), len(conv.available_tools), shape, plan.kind,
            " %s" % plan.tool[0] if plan.tool else ""))
        completion_id = "chatcmpl-" + uuid.uuid4().hex[:24]
        created = int(time.time())
        prompt_tokens = conv.prompt_tokens()

        native_call = None
        if plan.tool and conv.native_tools:
            name, args = plan.tool
            native_call = {"id": call_id_for(conv, name, args), "type": "function",
                           "function": {"name": name, "arguments": json.dumps(args, ensure_ascii=False)}}
        if conv.event_protocol and not conv.native_tools:
            pieces = event_lines(plan)
            content = "".join(pieces)
        elif native_call:
            pieces, content = [], ""
        else:
            content = plan.text
            pieces = text_pieces(content)
        if not stream:
            content = apply_stop(content, body.get("stop"))
        finish = "tool_calls" if native_call else "stop"
        usage = usage_block(prompt_tokens, content + (native_call["function"]["arguments"] if native_call else ""))

        if not stream:
            message = {"role": "assistant", "content": content if (content or not native_call) else None}
            if native_call:
                message["tool_calls"] = [native_call]
            if conv.thinking:
                message["reasoning_content"] = plan.reasoning
            self.send_json(200, {
                "id": completion_id, "object": "chat.completion", "created": created, "model": conv.model,
                "system_fingerprint": "stand-in",
                "choices": [{"index": 0, "message": message, "logprobs": None, "finish_reason": finish}],
                "usage": usage,
            })
            return

        def chunk(delta, finish_reason=None, with_usage=False):
            payload = {"id": completion_id, "object": "chat.completion.chunk", "created": created,
                       "model": conv.model, "system_fingerprint": "stand-in",
                       "choices": [{"index": 0, "delta": delta, "logprobs": None, "finish_reason": finish_reason}]}
            if with_usage:
                payload["usage"] = usage
            return payload

        self.start_sse()
        self.sse(chunk({"role": "assistant", "content": ""}))
        if conv.thinking and plan.reasoning:
            for piece in text_pieces(plan.reasoning):
                self.sse(chunk({"reasoning_content": piece}))
                time.sleep(DELAY_SECONDS)
        for piece in pieces:
            self.sse(chunk({"content": piece}))
            time.sleep(DELAY_SECONDS)
        if native_call:
            arguments = native_call["function"]["arguments"]
            self.sse(chunk({"tool_calls": [{"index": 0, "id": native_call["id"], "type": "function",
                                            "function": {"name": native_call["function"]["name"], "arguments": ""}}]}))
            for start in range(0, len(arguments), 16):
                self.sse(chunk({"tool_calls": [{"index": 0, "function": {"arguments": arguments[start:start + 16]}}]}))
                time.sleep(DELAY_SECONDS)
        self.sse(chunk({}, finish_reason=finish, with_usage=True))
        self.end_sse()

    def embeddings(self, body):
        inputs = embedding_inputs(body.get("input"))
        model = body.get("model") or "stand-in-embed"
        log("  embeddings model=%s inputs=%d" % (model, len(inputs)))
        tokens = sum(estimate_tokens(t) for t in inputs)
        self.send_json(200, {
            "object": "list", "model": model,
            "data": [{"object": "embedding", "index": i, "embedding": embed(t)} for i, t in enumerate(inputs)],
            "usage": {"prompt_tokens": tokens, "total_tokens": tokens},
        })

    def completions(self, body):
        prefix, suffix = split_fim_prompt(body)
        max_tokens = body.get("max_tokens")
        max_chars = int(max_tokens) * 4 if isinstance(max_tokens, int) and max_tokens > 0 else None
        text = apply_stop(fim_completion(prefix, suffix, max_chars), body.get("stop"))
        model = body.get("model") or "stand-in-coder"
        log("  completions model=%s prefix=%d suffix=%d -> %r" % (model, len(prefix), len(suffix), truncate(text, 60)))
        completion_id = "cmpl-" + uuid.uuid4().hex[:24]
        created = int(time.time())
        usage = usage_block(estimate_tokens(prefix + suffix), text)
        if not body.get("stream"):
            self.send_json(200, {
                "id": completion_id, "object": "text_completion", "created": created, "model": model,
                "choices": [{"text": text, "index": 0, "logprobs": None, "finish_reason": "stop"}],
                "usage": usage,
            })
            return
        self.start_sse()
        for piece in text_pieces(text, 8):
            self.sse({"id": completion_id, "object": "text_completion", "created": created, "model": model,
                      "choices": [{"text": piece, "index": 0, "logprobs": None, "finish_reason": None}]})
            time.sleep(DELAY_SECONDS)
        self.sse({"id": completion_id, "object": "text_completion", "created": created, "model": model,
                  "choices": [{"text": "", "index": 0, "logprobs": None, "finish_reason": "stop"}], "usage": usage})
        self.end_sse()


class BadRequest(Exception):
    pass


def model_entry(model_id, description):
    return {"id": model_id, "object": "model", "created": STARTED_AT, "owned_by": "stand-in",
            "description": description}


def main():
    global DELAY_SECONDS
    parser = argparse.ArgumentParser(description="Stand-in for an OpenAI-compatible LLM provider.")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=18080)
    parser.add_argument("--delay-ms", type=int, default=15, help="pause between streamed chunks")
    args = parser.parse_args()
    DELAY_SECONDS = max(0, args.delay_ms) / 1000.0
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    log("LLM stand-in listening on http://%s:%d/v1 (models: %s)" % (
        args.host, server.server_address[1], ", ".join(mid for mid, _ in MODELS)))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
